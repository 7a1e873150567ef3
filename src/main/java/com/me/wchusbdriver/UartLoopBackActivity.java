/*
 * Drives a CH34x USB serial adapter from one screen: it configures the port, sends one-byte
 * commands to the attached board, and shows each reading the board sends back, either as a voltage
 * or as the result of a user formula. A low-priority reader thread polls the driver every 50 ms
 * under ThreadLock and posts a message to a Handler on the UI thread. actualNumBytes is the
 * handshake between the two: the thread reads again only after the Handler has used the previous
 * reading and reset the count to zero. The Handler turns the first two received chars into a
 * voltage, smooths it over a six-sample window and can pass it through the saved expression with
 * JEval. The port must be configured with the write button before any command byte goes out, and
 * the formula, unit, channel and mode persist in the expfile preferences and are restored in
 * onCreate.
 */
package com.me.wchusbdriver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.wch.wchusbdriver.CH34xAndroidDriver;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sourceforge.jeval.EvaluationException;
import net.sourceforge.jeval.Evaluator;

public class UartLoopBackActivity extends Activity {
    public static final String TAG = "com.wch.wchusbdriver";
    public SharedPreferences sharePrefSettings;
    /**
     * Name of the private preferences file that holds the formula under EXPR, the unit under UNIT,
     * the mode flag under CHOICE and the channel name under CHANNEL_MEMO.
     */
    public static final String EXPRESSION_FILE = "expfile";
    public static final String EXPR = "EXPR";
    public static final String UNIT = "UNIT";
    /**
     * Serves both as the preference key for the mode choice and as the value tested on restore. A
     * stored "0" contains "0" and selects plain voltage, while a stored "1" or a missing entry
     * ("") selects expression mode.
     */
    public static final String CHOICE = "0";


    /**
     * Preference key under which the selected channel name is saved; its text equals the first
     * channel name, but it is only used as a key.
     */
    public static final String CHANNEL_MEMO = "通道1";  

    public Context global_context;

    /**
     * Count returned by the last ReadData call, shared by the reader thread and the Handler. Above
     * zero means readBuffer holds a reading not yet shown; zero lets the thread read again.
     */
    int actualNumBytes;

    /**
     * Set to null in onCreate when USB host is unsupported and again in onDestroy; the reader
     * thread, the write button, onResume and onDestroy test it for null before use.
     */
    public CH34xAndroidDriver uartInterface;
    
    EditText readText;
    EditText formula;
    EditText editunit;
    Button edit_formu;
    Button writeButton;
	Button stopADC;

    RadioButton choseV;
    RadioButton choseExpr;
    RadioGroup radiogroup;
    ToggleButton ctr1;
    ToggleButton ctr2;
    ToggleButton ctr3;
    ToggleButton ctr4;
    ToggleButton ctr5;
    public String act_string;
    private static final String ACTION_USB_PERMISSION = "com.wch.wchusbdriver.USB_PERMISSION";
    /**
     * Current reader thread; the formula button starts a new one if this one has ended.
     */
    public readThread handlerThread;
    Drawable originalDrawable;
    byte baudRate_byte;

    int baudRate;
    byte stopBit;
    byte dataBit;
    byte parity;
    byte flowControl;

    // 记录小电压的平均值
    float[] volt_grp = new float[6];
    /**
     * Sorted copy of the window. Sorting a copy keeps volt_grp in arrival order, so the oldest
     * sample can still be shifted out at index 0.
     */
    float[] volt_grp_array = new float[6];

    /**
     * Number of samples stored while the window fills; once it reaches 6 the window is full and
     * the Handler stays in sliding mode.
     */
    int count = 0;

    byte writeIndex = 0;
    byte readIndex = 0;
    /**
     * ReadData fills it with at most 64 chars although it has room for 512; the Handler uses only
     * the low byte of the first two.
     */
    char[] readBuffer;
    /**
     * Guards the test-and-read of actualNumBytes in the reader thread and the nulling of
     * uartInterface in onDestroy, so no read can start once the field is null.
     */
    protected final Object ThreadLock = new Object();
    /**
     * Only index 0 is written, because each command is a single byte.
     */
    byte[] writeBuffer;

    /**
     * Becomes true only after UartInit and SetConfig both succeed in the write-button handler;
     * until then sendMessage drops every byte.
     */
    public boolean isConfiged = false;
    /**
     * Keeps the reader thread's loop running. onCreate starts the thread only while this is false,
     * then sets it true. onDestroy clears it, which ends the loop.
     */
    public volatile boolean READ_ENABLE = false;


    /**
     * Order gives the spinner position, and CHANNEL_NUM is assigned only from this array, which
     * the == tests against the same literals depend on.
     */
    private static final String[] channelNames =
    	{"通道1", "通道2", "通道3", "通道4", "通道5"};
	private Spinner spinner;
	private ArrayAdapter<String> adapter;
	/**
	 * Null until the spinner reports its first selection; until then the channel tests match
	 * nothing and no start byte is sent.
	 */
	String CHANNEL_NUM;

    // 标志第一次运行程序
    public boolean FIRSTRUN = true;
    int numBytes;

    //判断是否对表达式作出更改.
    boolean formu_change;

    /**
     * True while expression mode is selected; set by the radio listener, including when onCreate
     * restores the saved choice.
     */
    boolean use_express;
    /**
     * Formula in the form JEval evaluates: every U is replaced by the variable reference #{U}, so
     * "2*U+1" becomes "2*#{U}+1".
     */
    String expression;

    /*定义监听*/
    private RadioGroup.OnCheckedChangeListener rgOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Voltage mode shows the fixed unit V. Expression mode reloads the saved unit from
            // preferences, so an unsaved edit to the unit field is replaced.
            if (checkedId == choseV.getId()) {
                use_express = false;
                editunit.setText("V");
            }
            if (checkedId == choseExpr.getId()) {
                use_express = true;
                SharedPreferences EXPRESSION_OBJ = getSharedPreferences(EXPRESSION_FILE, Context.MODE_PRIVATE);
                editunit.setText(EXPRESSION_OBJ.getString(UNIT, ""));
            }
        }
    };

    /*数据处理*/
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (actualNumBytes != 0)
            {
                // Each char holds one received byte, and masking with 0xFF keeps it in 0..255. If
                // a read returned only one char, readBuffer[1] still holds what an earlier read
                // left there.
                int rr=0;
                int rrr=0;
                rr = readBuffer[0] & 0xFF;
                // The voltage formula that follows weighs the first byte by 5/256 and the second
                // by 5/1024: rr=128 and rrr=0 give 2.50, while rr=128 and rrr=255 give 2.50 +
                // 1.245, about 3.745.
                rrr = readBuffer[1] & 0xFF;
                // 对电压进行计算
                float Voltage = (rr / 256.0f) * 5f + (rrr / 1024.0f) * 5f;
                
                // 对小电压采样六次求平均
                if (count > 5) {
                	// Window is full: every sample moves one place left, which drops the oldest,
                	// and the new one goes in at index 5.
                	volt_grp[0] = volt_grp[1];
                	volt_grp[1] = volt_grp[2];
                	volt_grp[2] = volt_grp[3];
                	volt_grp[3] = volt_grp[4];
                	volt_grp[4] = volt_grp[5];
                	volt_grp[5] = Voltage;
                	
                	volt_grp_array[0] = volt_grp[0];
                	volt_grp_array[1] = volt_grp[1];
                	volt_grp_array[2] = volt_grp[2];
                	volt_grp_array[3] = volt_grp[3];
                	volt_grp_array[4] = volt_grp[4];
                	volt_grp_array[5] = volt_grp[5];
                	
                	// Sorting, then averaging indexes 1 to 4, drops the lowest and the highest of
                	// the six. For example 1.0, 1.1, 1.2, 1.3, 1.4 and a spike of 5.0 give
                	// (1.1+1.2+1.3+1.4)/4 = 1.25, so one outlier does not move the display.
                	Arrays.sort(volt_grp_array);
                	Voltage = (volt_grp_array[1]+volt_grp_array[2]+
                				volt_grp_array[3]+volt_grp_array[4])/4;
                	
                	} else {
                		// While the window fills, the first six readings go to indexes 0 to 5 and
                		// are shown unfiltered; after the sixth, count is 6 and the branch above
                		// takes over.
                		volt_grp[count] = Voltage;
                		count++;
                		}
	                // Always two decimals, so 0.5 shows as 0.50 and 3.7451 as 3.75.
	                DecimalFormat fnum  =   new DecimalFormat("##0.00"); 
	                if (use_express == true){
	                	Evaluator evaluator = new Evaluator(); // 实例化Evaluator类
	                	try {
							// The filtered voltage is bound to U, which the stored expression
							// references as #{U}; evaluate returns its result as a string, which
							// is parsed back to float.
							evaluator.putVariable("U", String.valueOf(Voltage)); // 设置变量U的值
							float result = Float
									.parseFloat(evaluator.evaluate(expression)); // 计算表达式expression
	                        readText.setText(fnum.format(result));

	                    } catch (EvaluationException e) {
	                        // A bad formula switches the radio group back to voltage, which fires
	                        // the listener, clears use_express and sets the unit to V, so later
	                        // readings show plain volts.
	                        Toast.makeText(getApplicationContext(), "表达式错误，请检查", Toast.LENGTH_SHORT).show();
	                        choseV.setChecked(true);
	                        choseExpr.setChecked(false);
	                    	}
	                	}else{
	                		readText.setText(fnum.format(Voltage));
	                		editunit.setText("V");
	                		}
	                // Reset so the reader reads again, and the next message is handled only after a
	                // new non-empty read.
	                actualNumBytes = 0;	
                }
            }
        };

    /*读取线程*/
    private class readThread extends Thread {
        /**
         * Target for the reading messages; the thread itself only calls ReadData and posts, and
         * never touches the views.
         */
        Handler mhandler;

        readThread(Handler h) {
                mhandler = h;
                // Lowest priority, so the polling loop yields to the UI thread.
                this.setPriority(Thread.MIN_PRIORITY);
            }

        @Override
                public void run() {
            while(READ_ENABLE == true) {

                // A fresh message is obtained on each pass, even when it ends up not being sent.
                Message msg = mhandler.obtainMessage();

                try {
                    // Sets the poll period, so at most about 20 readings per second reach the
                    // Handler; an interrupt only shortens one pause.
                    Thread.sleep(50);
                } catch (InterruptedException e) {

                }

                        // Reads at most 64 chars into readBuffer. When there is no driver (USB
                        // host unsupported, or after onDestroy), or the handler has not yet taken
                        // the last reading, nothing is read.
                        synchronized(ThreadLock)
                            {
                            if(uartInterface != null && actualNumBytes <= 0){
                                actualNumBytes = uartInterface.ReadData(readBuffer, 64);
                                // Only a positive count posts a message. A zero or negative return
                                // leaves actualNumBytes at or below zero, so the next pass reads
                                // again.
                                if(actualNumBytes > 0)
                                mhandler.sendMessage(msg);
                            }
                        }
                    }
            }

        }
     /**
      * Builds the views, creates the driver and starts the reader thread once. It then restores
      * the saved formula, unit, channel and mode and wires the five toggle buttons.
      */
     @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
           setContentView(R.layout.main);

    /*设置控件*/
    
            spinner = (Spinner) findViewById(R.id.CHANNEL);
            adapter = new ArrayAdapter<String>(this, R.layout.my_spinner_textview, channelNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
            spinner.setAdapter(adapter); 
            spinner.setOnItemSelectedListener(new SpinnerSelectedListener()); 
            spinner.setVisibility(View.VISIBLE);
            
            readText = (EditText) findViewById(R.id.ReadValues);
            formula = (EditText) findViewById(R.id.Formula);
            editunit = (EditText) findViewById(R.id.UnitTextview);
            global_context = this;
            writeButton = (Button) findViewById(R.id.WriteButton);
            stopADC = (Button) findViewById(R.id.StopADC);
            edit_formu = (Button) findViewById(R.id.Edit_Formu);
            choseV = (RadioButton) findViewById(R.id.chooseV);
            choseExpr = (RadioButton) findViewById(R.id.chooseExpr);
            radiogroup = (RadioGroup) findViewById(R.id.radioGroup1);
            ctr1 = (ToggleButton) findViewById(R.id.CTR1);
            ctr2 = (ToggleButton) findViewById(R.id.CTR2);
            ctr3 = (ToggleButton) findViewById(R.id.CTR3);
            ctr4 = (ToggleButton) findViewById(R.id.CTR4);
            ctr5 = (ToggleButton) findViewById(R.id.CTR5);
            originalDrawable = writeButton.getBackground();

            writeBuffer = new byte[512];
            readBuffer = new char[512];

            // True means the next press of the formula button opens the fields for editing.
            formu_change = true;

            // Serial settings handed to SetConfig on the first write-button press: 19200 baud, 8
            // data bits, 1 stop bit, parity 0, flow control 0.
            baudRate = 19200;
            stopBit = 1;
            dataBit = 8;
            parity = 0;
            flowControl = 0;

            writeButton.setOnClickListener(new OnClickedWriteButton());
            edit_formu.setOnClickListener(new OnClickededit_Formu());
            stopADC.setOnClickListener(new OnClickedstopADC());
            // Registered before the saved choice is restored below, so restoring the choice also
            // sets use_express and the unit text.
            radiogroup.setOnCheckedChangeListener(rgOnCheckedChangeListener);

            writeButton.setEnabled(true);

    //Init Uart
            uartInterface = new CH34xAndroidDriver(
                            (UsbManager) getSystemService(Context.USB_SERVICE), this,
                            ACTION_USB_PERMISSION);

    //open usb host,connect to CH34x device
            Intent intent = getIntent();
            act_string = intent.getAction();
            // Only logs which intent started the activity; both branches lead to the same setup.
            if(-1 != act_string.indexOf("android.intent.action.MAIN")) {
             Log.d(TAG,"android.intent.action.MAIN");
            }
            else if( -1 != act_string.indexOf("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
             Log.d(TAG,"android.hardware.usb.action.USB_DEVICE_ATTACHED");
            }

            // Without USB host support the driver is dropped, so the reader thread skips every
            // read and the write button cannot configure the port.
            if(!uartInterface.UsbFeatureSupported()){
                    Toast.makeText(this, "No Support USB host API", Toast.LENGTH_SHORT).show();
                    readText.setText("No Support USB host API");
                    uartInterface = null;
            }
     //隐藏软键盘
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

             // READ_ENABLE is false on a new instance, so this block runs once per onCreate.
             if(READ_ENABLE == false) {
                        READ_ENABLE = true;			        
		        handlerThread = new readThread(handler);
		        handlerThread.start();
                         //读取保存数据
                         SharedPreferences EXPRESSION_OBJ = getSharedPreferences(EXPRESSION_FILE, Context.MODE_PRIVATE);
                         formula.setText(EXPRESSION_OBJ.getString(EXPR, ""));
                         editunit.setText(EXPRESSION_OBJ.getString(UNIT, ""));
                         // Each test looks for one channel name in the stored value. A missing
                         // entry is "" and matches none, which leaves the spinner on its first
                         // item; the spinner listener then sets CHANNEL_NUM and writes the name
                         // back.
                         if(EXPRESSION_OBJ.getString(CHANNEL_MEMO, "").indexOf("通道1")!=-1) {
                            spinner.setSelection(0);}
                         if(EXPRESSION_OBJ.getString(CHANNEL_MEMO, "").indexOf("通道2")!=-1) {
                          spinner.setSelection(1);}
                         if(EXPRESSION_OBJ.getString(CHANNEL_MEMO, "").indexOf("通道3")!=-1) {
                          spinner.setSelection(2);}
                         if(EXPRESSION_OBJ.getString(CHANNEL_MEMO, "").indexOf("通道4")!=-1) {
                          spinner.setSelection(3);}
                         if(EXPRESSION_OBJ.getString(CHANNEL_MEMO, "").indexOf("通道5")!=-1) {
                          spinner.setSelection(4);}
                         // Built from the restored text with U rewritten to #{U}, so the Handler
                         // can evaluate it before any edit.
                         expression =formula.getText().toString();
                         expression = expression.replace("U", "#{U}");

                         // Checking a button fires the listener registered above, which sets
                         // use_express and the unit field; in voltage mode this replaces the unit
                         // loaded above with V.
                         if (EXPRESSION_OBJ.getString(CHOICE, "").indexOf(CHOICE) != -1) {
                            choseV.setChecked(true); choseExpr.setChecked(false);
                         } else {
                            choseExpr.setChecked(true); choseV.setChecked(false);
                         }

                         // Each toggle sends one byte per click: one value when it becomes checked
                         // and a value 32 higher when it becomes unchecked, from 65/97 here up to
                         // 69/101 for the fifth. Nothing goes out until the port is configured.
                         ctr1.setOnClickListener(new View.OnClickListener() {
                        @Override
                    	public void onClick(View v) {
                      	      if (ctr1.isChecked()) {
                                byte send_A = 65;
                      	      	sendMessage(send_A);
                      	      	  } else {
                      	    	  byte send_a = 97;
                      	    	  sendMessage(send_a);
                           }}
                         });

                         ctr2.setOnClickListener(new View.OnClickListener() {
                        @Override
                    	public void onClick(View v) {
                      	      if (ctr2.isChecked()) {
                                byte send_B = 66;
                      	      	sendMessage(send_B);
                      	      	  } else {
                      	    	  byte send_b = 98;
                      	    	  sendMessage(send_b);
                           }}
                         });

                         ctr3.setOnClickListener(new View.OnClickListener() {
                        @Override
                    	public void onClick(View v) {
                      	      if (ctr3.isChecked()) {
                                byte send_C = 67;
                      	      	sendMessage(send_C);
                      	      	  } else {
                      	    	  byte send_c = 99;
                      	    	  sendMessage(send_c);
                           }}
                         });

                         ctr4.setOnClickListener(new View.OnClickListener() {
                        @Override
                    	public void onClick(View v) {
                      	      if (ctr4.isChecked()) {
                                byte send_D = 68;
                      	      	sendMessage(send_D);
                      	             } else {
                                byte send_d = 100;
                                sendMessage(send_d);
                         }}
                         });

                         ctr5.setOnClickListener(new View.OnClickListener() {
                        @Override
                    	public void onClick(View v) {
                      	      if (ctr5.isChecked()) {
                                byte send_E = 69;
                      	      	sendMessage(send_E);
                      	      	  } else {
                      	    	  byte send_e = 101;
                      	    	  sendMessage(send_e);
                           }}
                         });
                        FIRSTRUN = true;
                    }
                }

    /**
     * Time of the last prompting back press; starting at 0 makes the first press always show the
     * prompt.
     */
    private long exitTime = 0;

    /*显示关于APP*/
    public void show_about_Dialog(Context context){
        // The four dialog methods differ only in title and message resource, and each call builds
        // and shows a new dialog.
        AlertDialog.Builder builder= new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.icon_small);
        builder.setTitle("关于app");
        builder.setMessage(getString(R.string.about_app));
        builder.show();
        }

    /*显示使用说明*/
    public void show_help_Dialog(Context context){
        AlertDialog.Builder builder= new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.icon_small);
        builder.setTitle("使用说明");
        builder.setMessage(getString(R.string.help));
        builder.show();
        }

    /*显示技术参数*/
    public void show_info_Dialog(Context context){
        AlertDialog.Builder builder= new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.icon_small);
        builder.setTitle("技术参数");
        builder.setMessage(getString(R.string.info));
        builder.show();
        }

    /*显示注意事项*/
    public void show_caution_Dialog(Context context){
        AlertDialog.Builder builder= new AlertDialog.Builder(context);
        builder.setIcon(R.drawable.icon_small);
        builder.setTitle("注意事项");
        builder.setMessage(getString(R.string.caution));
        builder.show();
        }


    /*向单片机发送数据*/
    public void sendMessage(byte tempbuf) {
            // Writes one byte through the shared writeBuffer. Before configuration the byte is
            // dropped without notice, so callers cannot tell it was not sent; a write error only
            // shows a toast.
            if(isConfiged) {
                    writeBuffer[0] = tempbuf;
                    try {
                            uartInterface.WriteData(writeBuffer, 1);
                    } catch (IOException e1){
                        Toast.makeText(global_context, "指令发送失败，请检查设备连接 ", Toast.LENGTH_SHORT).show();
                        e1.printStackTrace();
                    }
            }
    }

    public void onHomePressed(){
            // Same effect as the default back handling.
            onBackPressed();  		
    }

    @Override
    public void onBackPressed(){
		super.onBackPressed();
    }


    /*应用指令的发送*/
    public class OnClickedWriteButton implements Button.OnClickListener {
            @Override
            public void onClick(View v) {
                    // The first successful press configures the port with UartInit and then
                    // SetConfig. If no device is connected or either call fails, isConfiged stays
                    // false and the rest does nothing, so the user can press again.
                    boolean flags=false;
                    if(!isConfiged) {
                            if(uartInterface != null && uartInterface.isConnected()) {
                                    flags = uartInterface.UartInit();
                                    if(!flags) {
                                            Log.d(TAG, "Init Uart Error");
                                            Toast.makeText(global_context, "Init Uart Error", Toast.LENGTH_SHORT).show();
                                    }
                                    else if( uartInterface.SetConfig(baudRate, dataBit, stopBit, parity, flowControl) ) {
                                            Log.d(TAG,"Configed");
                                            isConfiged = true;
                                            writeButton.setEnabled(true);
                                            }

                            }
                    }

                    // Once configured, each press enables the toggles and the stop button,
                    // disables itself so only stop can re-enable it, and starts sampling on the
                    // chosen channel.
                    if(isConfiged) {
   	      	      	    ctr1.setEnabled(true);
   	      	      	    ctr2.setEnabled(true);
   	      	      	    ctr3.setEnabled(true);
   	      	      	    ctr4.setEnabled(true);
   	      	      	    ctr5.setEnabled(true);
                        writeButton.setEnabled(false);
			stopADC.setEnabled(true);
                        // 发送所选通道的采样开始指令
                        if(CHANNEL_NUM == "通道1"){
                        	byte send_1 = 49;
                        	sendMessage(send_1);
                        	sendMessage(send_1);
                        	sendMessage(send_1);
                        	sendMessage(send_1);
                        }
                        if(CHANNEL_NUM == "通道2"){
                        	byte send_2 = 50;
                        	sendMessage(send_2);
                        	sendMessage(send_2);
                        	sendMessage(send_2);
                        	sendMessage(send_2);
                        }
                        if(CHANNEL_NUM == "通道3"){
                        	byte send_3 = 51;
                        	sendMessage(send_3);
                        	sendMessage(send_3);
                        	sendMessage(send_3);
                        	sendMessage(send_3);
                        }
                        if(CHANNEL_NUM == "通道4"){
                        	byte send_4 = 52;
                        	sendMessage(send_4);
                        	sendMessage(send_4);
                        	sendMessage(send_4);
                        	sendMessage(send_4);
                        }
                        if(CHANNEL_NUM == "通道5"){
                        	byte send_5 = 53;
                        	sendMessage(send_5);
                        	sendMessage(send_5);
                        	sendMessage(send_5);
                        	sendMessage(send_5);
                        }
                        // Keeps the screen on while sampling; the stop button clears the flag.
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
    }

    /*数学表达式与电压的转换*/
    public class OnClickededit_Formu implements Button.OnClickListener {
        @Override
        public void onClick(View v) {
            // The button alternates between opening the fields for editing and validating and
            // saving them; formu_change says which step comes next.
            if (formu_change) {
                formula.setEnabled(true);
                editunit.setEnabled(true);

                // 将背景颜色调为暗灰色
                formula.setBackgroundColor(Color.rgb(85, 85, 85));
                editunit.setBackgroundColor(Color.rgb(85, 85, 85));
                // 将Button显示的内容由 修改 变为 保存
                edit_formu.setText("保存");

                formu_change = false;
            } else {
                // do when finish editing
                String exprwithoutU = formula.getText().toString().replace("U","").replace("pow","").
                        replace("tan", "").replace("cos","").replace("exp","").replace("sin", "").replace("log", "");

                // The allowed names U, pow, tan, cos, exp, sin and log are removed first, so any
                // letter or CJK character left causes a rejection. "2*U+sin(U)" leaves "2*+()" and
                // passes, while "2*x" or "Sin(U)" fails. Full-width brackets fall outside the
                // checked range and pass.
                String regex = "[a-zA-Z]|[\u4e00-\u9fa5]";// 判断有无非法字符、汉字
                Pattern pat = Pattern.compile(regex);
                Matcher mat = pat.matcher(exprwithoutU);
                // On rejection the fields stay open and formu_change stays false, so the next
                // press validates again.
                if (mat.find()){
                    Toast.makeText(getApplicationContext(), "存在非法字符，请检查表达式，注意大小写", Toast.LENGTH_SHORT).show();
                } else {
                    formula.setBackgroundColor(Color.TRANSPARENT);
                    editunit.setBackgroundColor(Color.TRANSPARENT);
                    formula.setEnabled(false);
                    editunit.setEnabled(false);
                    edit_formu.setText("修改");
                    expression =formula.getText().toString();

                    /*将中文括号替换为英文括号
                    （ ---- (
                    ） ---- )
                     */
                    expression = expression.replace("（", "(");
                    expression = expression.replace("）", ")");
                    // The field gets the bracket-fixed text before U is rewritten, so the shown
                    // and saved formula keeps the plain U form.
                    formula.setText(expression);
                    expression = expression.replace("U", "#{U}");
                    formu_change = true;
                    // 保存
                    SharedPreferences EXPRESSION_OBJ = getSharedPreferences(EXPRESSION_FILE, Context.MODE_PRIVATE);
                    // Saves formula, unit and channel, then writes the mode flag in a second
                    // commit.
                    EXPRESSION_OBJ.edit().putString(EXPR, formula.getText().toString()).putString(UNIT, editunit.getText().toString()).putString(CHANNEL_MEMO, CHANNEL_NUM).commit();
                    if(use_express == true) {
                        EXPRESSION_OBJ.edit().putString(CHOICE, "1").commit();
                    } else {
                        EXPRESSION_OBJ.edit().putString(CHOICE, "0").commit();
                    }
                }
            }
            // Runs after either step; a restarted thread keeps looping only while READ_ENABLE is
            // true.
            if(!handlerThread.isAlive()) {
                handlerThread = new readThread(handler);
                handlerThread.start();
            }
        }
    }

    /*停止发送数据*/
    public class OnClickedstopADC implements Button.OnClickListener {
        @Override
        public void onClick(View v) {
                // The stop byte 90 is sent on every press once the port is configured, even when
                // sampling was not running.
                byte send_Z = 90;
            	sendMessage(send_Z);
  
                // A disabled write button means sampling is running. Stopping re-enables start and
                // leaves the toggles enabled.
                if(writeButton.isEnabled() == false ) {
                    writeButton.setEnabled(true);
                    Toast.makeText(getApplicationContext(), "已停止", Toast.LENGTH_SHORT).show();
                    stopADC.setEnabled(false);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    
                }
        }
    }

    /*监听选择*/
    class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener{
		@Override 
		public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) { 
			// pos indexes channelNames directly, so CHANNEL_NUM is one of those literals. The
			// choice is saved at once, not only when the formula is saved or the activity stops.
			CHANNEL_NUM = channelNames[pos];
                    SharedPreferences EXPRESSION_OBJ = getSharedPreferences(EXPRESSION_FILE, Context.MODE_PRIVATE);
                    EXPRESSION_OBJ.edit().putString(CHANNEL_MEMO, CHANNEL_NUM).commit();
                    // While sampling runs, the new channel's start byte is sent four times, as the
                    // write button does; when stopped, only the saved choice changes.
                    if(writeButton.isEnabled() == false ) {
                        writeButton.setEnabled(false);
                        stopADC.setEnabled(true);
                        if(CHANNEL_NUM == "通道1"){
                        	byte send_1 = 49;
                        	sendMessage(send_1);
                        	sendMessage(send_1);
                        	sendMessage(send_1);
                        	sendMessage(send_1);
                        }
                        if(CHANNEL_NUM == "通道2"){
                        	byte send_2 = 50;
                        	sendMessage(send_2);
                        	sendMessage(send_2);
                        	sendMessage(send_2);
                        	sendMessage(send_2);
                        }
                        if(CHANNEL_NUM == "通道3"){
                        	byte send_3 = 51;
                        	sendMessage(send_3);
                        	sendMessage(send_3);
                        	sendMessage(send_3);
                        	sendMessage(send_3);
                        }
                        if(CHANNEL_NUM == "通道4"){
                        	byte send_4 = 52;
                        	sendMessage(send_4);
                        	sendMessage(send_4);
                        	sendMessage(send_4);
                        	sendMessage(send_4);
                        }
                        if(CHANNEL_NUM == "通道5"){
                        	byte send_5 = 53;
                        	sendMessage(send_5);
                        	sendMessage(send_5);
                        	sendMessage(send_5);
                        	sendMessage(send_5);
                        }
                     }
		} 
		@Override 
		public void onNothingSelected(AdapterView<?> arg0) { 
		} 
    } 

    @Override
    protected void onResume() {
            super.onResume();
            // When ResumeUsbList returns 2 the device is closed and an error is logged; any other
            // result leaves the connection as it is.
            if (uartInterface != null && 2 == uartInterface.ResumeUsbList())
            {
                            uartInterface.CloseDevice();
                            Log.d(TAG,"Enter onResume Error");
            }
            FIRSTRUN = false;
    }
    //被挂到后台
    @Override
    protected void onPause() {
            super.onPause();
            // Saves the field contents as they stand, including edits not yet confirmed with the
            // formula button, but not the channel. The toast shows on every pause, whatever caused
            // it.
            SharedPreferences EXPRESSION_OBJ = getSharedPreferences(EXPRESSION_FILE, Context.MODE_PRIVATE);
            EXPRESSION_OBJ.edit().putString(EXPR, formula.getText().toString()).putString(UNIT, editunit.getText().toString()).commit();
            if(use_express == true) {
                EXPRESSION_OBJ.edit().putString(CHOICE, "1").commit();
            } else {
                EXPRESSION_OBJ.edit().putString(CHOICE, "0").commit();
            }
            Toast.makeText(getApplicationContext(), "您按下了Home，请重新连接外设吧", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onStop() {
            super.onStop();
            // 退出时保存
            SharedPreferences EXPRESSION_OBJ = getSharedPreferences(EXPRESSION_FILE, Context.MODE_PRIVATE);
            // Same save as onPause, with the channel name added to the second commit.
            EXPRESSION_OBJ.edit().putString(EXPR, formula.getText().toString()).putString(UNIT, editunit.getText().toString()).commit();
            if(use_express == true) {
                EXPRESSION_OBJ.edit().putString(CHOICE, "1").putString(CHANNEL_MEMO, CHANNEL_NUM).commit();
            } else {
                EXPRESSION_OBJ.edit().putString(CHOICE, "0").putString(CHANNEL_MEMO, CHANNEL_NUM).commit();
            }
    }

    //关闭窗口时被运行
    @Override
    protected void onDestroy() {
            // Ends the reader thread. Close the device only while it is connected. Nulling the
            // driver afterwards, under the reader's lock, makes the reader thread skip reads.
            READ_ENABLE = false;
            if(uartInterface != null) {
                    if(uartInterface.isConnected()) {
                            uartInterface.CloseDevice();
                    }
                    synchronized(ThreadLock) {
                    uartInterface = null;
                    }
            }
            super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item reports itself handled, including ids not matched here.
        switch (item.getItemId()) {
            case R.id.about:
                show_about_Dialog(global_context);
                break;
            case R.id.help:
                show_help_Dialog(global_context);
                break;
            case R.id.info:
                show_info_Dialog(global_context);
                break;
            case R.id.caution:
                show_caution_Dialog(global_context);
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.uart_loop_back, menu);
            return true;
    }

    /*退出程序*/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
            boolean ret;
            // Back needs two presses within 2000 ms. A press at time t shows the prompt and stores
            // t; a second press at t+1500 exits, while one at t+2500 prompts again and restarts
            // the window.
            if (keyCode == KeyEvent.KEYCODE_BACK
                        &&event.getAction() == KeyEvent.ACTION_DOWN) {

                            if((System.currentTimeMillis()-exitTime) > 2000)
                            {
                                    Toast.makeText(global_context, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                                    exitTime = System.currentTimeMillis();
                            }
                            else
                            {
                                // Sends the same stop byte as the stop button before finishing and
                                // ending the process.
                                if(isConfiged){
                                    byte send_Z = 90;
                                    sendMessage(send_Z);
                                }
                                finish();
                                System.exit(0);
                            }
                            ret = true;
            }
            else
            {
                    // Other keys, and back events that are not key-down, get the default handling.
                    ret = super.onKeyDown(keyCode, event);
            }

            return ret;
    }

}
