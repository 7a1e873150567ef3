/*
 * Robolectric tests drive the loop-back screen against the simulated CH340 adapter. Before each
 * test the adapter is plugged in with permission. A test then launches the activity through a
 * controller, clicks its views, and checks two things: the bytes the activity wrote to the
 * driver's USB connection, and the text it shows for packets fed back in. Incoming packets are
 * handled off the test thread, so reading() feeds one packet and then idles the main looper until
 * the display changes. The preferences file outlives each activity instance, so a test can
 * destroy, relaunch and check what was restored.
 */
package com.me.wchusbdriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.wch.wchusbdriver.CH34xAndroidDriver;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UartLoopBackActivityTest {
    /**
     * Used both as the launch intent's action and as the name of the manifest meta-data that holds
     * the device filter.
     */
    private static final String ATTACHED = UsbManager.ACTION_USB_DEVICE_ATTACHED;

    /**
     * Set fresh before every test; controller and activity are replaced by each launch, so after a
     * relaunch they refer to the new instance only.
     */
    private Ch340Adapter adapter;
    private ActivityController<UartLoopBackActivity> controller;
    private UartLoopBackActivity activity;

    /**
     * Turns USB host support on and adds the adapter with permission; tests that need another
     * setup overwrite this afterwards.
     */
    @Before
    public void plugIn() {
        adapter = Ch340Adapter.plugIn(RuntimeEnvironment.getApplication(), true);
    }

    @After
    public void close() {
        // Null only when a test has already destroyed the activity itself; tests that destroy and
        // relaunch leave the newest controller here for cleanup.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void launch(String action) {
        // setup() takes the activity through create, start and resume, so the driver has already
        // tried to open the adapter when this returns.
        controller = Robolectric.buildActivity(UartLoopBackActivity.class, new Intent(action)).setup();
        activity = controller.get();
    }

    /**
     * The same file the activity writes, opened from the application so its contents hold across
     * relaunches within one test.
     */
    private SharedPreferences saved() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(UartLoopBackActivity.EXPRESSION_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Drains the connection's outgoing stream, so each call returns only what was written since
     * the previous one. It reads the driver's connection field, so the adapter must already be
     * open.
     */
    private String sent() throws Exception {
        return adapter.received(activity);
    }

    /**
     * Polls up to 500 times, 10 ms apart (about five seconds), idling the main looper each round
     * so work posted from other threads runs before the condition is checked; fails the test on
     * timeout.
     */
    private void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** Sends one packet and waits until the screen shows a new reading. */
    private String reading(int first, int second) throws InterruptedException {
        // The wait below ends on any change of text, so a packet that yields the text already
        // shown would time out; callers must pick values that change it.
        String before = activity.readText.getText().toString();
        // The adapter pads the given bytes with zeros to a full 32-byte packet.
        adapter.send(activity, first, second);
        waitUntil(() -> !activity.readText.getText().toString().equals(before));
        return activity.readText.getText().toString();
    }

    private void select(int channel) {
        ((Spinner) activity.findViewById(R.id.CHANNEL)).setSelection(channel, false);
        // Runs whatever the selection queued on the main looper before the caller checks
        // preferences or sent bytes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void sampleIn(RadioButton mode) {
        // The mode is picked before start is pressed, so sampling begins in that mode.
        mode.performClick();
        activity.writeButton.performClick();
    }

    private void saveFormula(String formula, String unit) {
        // The first click unlocks the formula and unit fields and the second saves them, as the
        // editing test below checks.
        activity.edit_formu.performClick();
        activity.formula.setText(formula);
        activity.editunit.setText(unit);
        activity.edit_formu.performClick();
    }

    @Test
    public void launchesFromHomeAndWhenAdapterIsAttached() throws Exception {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.me.wchusbdriver");
        assertEquals(UartLoopBackActivity.class.getName(),
                packageManager.queryIntentActivities(home, 0).get(0).activityInfo.name);
        ActivityInfo info = packageManager.queryIntentActivities(
                new Intent(ATTACHED).setPackage("com.me.wchusbdriver"), PackageManager.GET_META_DATA).get(0).activityInfo;
        assertEquals(UartLoopBackActivity.class.getName(), info.name);
        XmlResourceParser filter = info.loadXmlMetaData(packageManager, ATTACHED);
        // Advances the parser until it stands on the usb-device element or the document ends; the
        // condition does all the work, so the body is empty.
        while (!"usb-device".equals(filter.getName()) && filter.next() != XmlResourceParser.END_DOCUMENT) {
        }
        assertEquals("6790", filter.getAttributeValue(null, "vendor-id"));

        launch(ATTACHED);
        // Cast through Object so the field can be checked as a Thread whatever its declared type.
        assertTrue(((Thread) (Object) activity.handlerThread).isAlive());
        assertTrue(activity.uartInterface.isConnected());
    }

    @Test
    public void savedFormulaUnitChannelAndModeAreRestoredOnNewLaunch() {
        launch(Intent.ACTION_MAIN);
        saveFormula("U+1", "mA");
        select(2);
        // The activity is destroyed before the relaunch, so the second instance can only get these
        // values from the preferences file.
        controller.pause().stop().destroy();

        launch(Intent.ACTION_MAIN);
        assertEquals("U+1", activity.formula.getText().toString());
        // Each U in the formula becomes #{U} in the derived expression.
        assertEquals("#{U}+1", activity.expression);
        assertEquals("mA", activity.editunit.getText().toString());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.CHANNEL)).getSelectedItemPosition());
        assertTrue(activity.choseExpr.isChecked());

        activity.choseV.performClick();
        controller.pause().stop().destroy();
        launch(Intent.ACTION_MAIN);
        assertTrue(activity.choseV.isChecked());
        assertFalse(activity.use_express);
    }

    @Test
    public void withoutPermissionAsksForItAndOpensOnNextResume() {
        UsbManager usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        // Overwrites the permitted entry added in plugIn, so the driver finds the device, asks for
        // permission and stays closed.
        shadowOf(usbManager).addOrUpdateUsbDevice(adapter.device, false);
        launch(Intent.ACTION_MAIN);
        assertFalse(activity.uartInterface.isConnected());

        shadowOf(usbManager).addOrUpdateUsbDevice(adapter.device, true);
        // Resume runs the open again, which now succeeds because permission has been granted in
        // the meantime.
        controller.pause().resume();
        assertTrue(activity.uartInterface.isConnected());
    }

    @Test
    public void withoutUsbHostSupportTheDriverIsDropped() {
        // Turned off after plugIn turned it on, so the activity starts without USB host support.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        launch(Intent.ACTION_MAIN);
        assertNull(activity.uartInterface);
        assertEquals("No Support USB host API", activity.readText.getText().toString());
        assertEquals("No Support USB host API", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startConfiguresTheAdapterAndSendsTheChannelDigitFourTimes() throws Exception {
        launch(Intent.ACTION_MAIN);
        activity.writeButton.performClick();

        assertTrue(activity.isConfiged);
        // The channel digit is the spinner position plus one: position 0 sends 1, and a later test
        // gets 2 for position 1 and 5 for position 4.
        assertEquals("1111", sent());
        assertFalse(activity.writeButton.isEnabled());
        assertTrue(activity.stopADC.isEnabled());
        for (ToggleButton ctr : new ToggleButton[] {activity.ctr1, activity.ctr2, activity.ctr3, activity.ctr4, activity.ctr5}) {
            assertTrue(ctr.isEnabled());
        }
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void commandsAreDroppedUntilTheAdapterIsConfigured() throws Exception {
        launch(Intent.ACTION_MAIN);
        // The adapter is open but not yet configured by start, so both clicks must write nothing.
        activity.ctr1.performClick();
        activity.stopADC.performClick();
        assertEquals("", sent());

        activity.writeButton.performClick();
        assertEquals("1111", sent());
    }

    @Test
    public void readingsAreShownInVoltsFromTheFirstTwoBytes() throws Exception {
        launch(Intent.ACTION_MAIN);
        sampleIn(activity.choseV);

        assertEquals("2.50", reading(128, 0));
        assertEquals("V", activity.editunit.getText().toString());
        assertEquals("1.25", reading(0, 255));
    }

    @Test
    public void afterSixReadingsTheMeanOfTheMiddleFourOfTheLastSixIsShown() throws Exception {
        launch(Intent.ACTION_MAIN);
        sampleIn(activity.choseV);

        // Each step of 10 in the first byte adds about 0.195 V; the sixth reading still shows 60
        // alone, not a mean. After the seventh, the four kept values 30, 40, 50 and 60 average 45,
        // halfway between the readings shown for 40 and 50 (0.78 and 0.98), hence 0.88.
        String[] shown = {"0.20", "0.39", "0.59", "0.78", "0.98", "1.17"};
        for (int i = 0; i < 6; i++) {
            assertEquals(shown[i], reading(10 * (i + 1), 0));
        }
        // The window is 20..60 and 250; the spike and the lowest are dropped.
        assertEquals("0.88", reading(250, 0));
    }

    @Test
    public void formulaModeShowsTheSavedFormulaOfU() throws Exception {
        launch(Intent.ACTION_MAIN);
        saveFormula("U*2", "mA");
        sampleIn(activity.choseExpr);

        // 128 shows as 2.50 V in volts mode, so U*2 yields 5.00.
        assertEquals("5.00", reading(128, 0));
        assertEquals("mA", activity.editunit.getText().toString());
    }

    @Test
    public void aFormulaThatFailsToEvaluateSwitchesToVolts() throws Exception {
        launch(Intent.ACTION_MAIN);
        saveFormula("U*", "mA");
        sampleIn(activity.choseExpr);

        adapter.send(activity, 128, 0);
        // The wait keys on the mode radio rather than the reading, because what this failing
        // packet leaves on screen is not checked.
        waitUntil(() -> activity.choseV.isChecked());
        assertEquals("表达式错误，请检查", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.use_express);
        assertEquals("2.50", reading(128, 0));
        assertEquals("V", activity.editunit.getText().toString());
    }

    @Test
    public void editThenSaveStoresTheFormulaWithAsciiBrackets() {
        launch(Intent.ACTION_MAIN);
        activity.edit_formu.performClick();
        assertTrue(activity.formula.isEnabled());
        assertTrue(activity.editunit.isEnabled());
        assertEquals("保存", activity.edit_formu.getText().toString());

        // The parentheses here are full-width characters; saving turns them into ASCII ones.
        activity.formula.setText("（U+1）*sin(U)");
        activity.editunit.setText("mA");
        activity.edit_formu.performClick();

        assertEquals("(U+1)*sin(U)", activity.formula.getText().toString());
        assertFalse(activity.formula.isEnabled());
        assertEquals("修改", activity.edit_formu.getText().toString());
        assertEquals("(#{U}+1)*sin(#{U})", activity.expression);
        assertEquals("(U+1)*sin(U)", saved().getString(UartLoopBackActivity.EXPR, null));
        assertEquals("mA", saved().getString(UartLoopBackActivity.UNIT, null));
        assertEquals("通道1", saved().getString(UartLoopBackActivity.CHANNEL_MEMO, null));
        assertEquals("1", saved().getString(UartLoopBackActivity.CHOICE, null));
        // The reader's class and its this$0 field, an inner class's reference to its outer
        // instance, pick out reader threads belonging to this activity. Exactly one must be alive,
        // so saving must not start another.
        Class<?> reader = ((Object) activity.handlerThread).getClass();
        assertEquals(1, Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass() == reader && ReflectionHelpers.getField(t, "this$0") == activity).count());
    }

    @Test
    public void saveRejectsAnyLetterOrChineseLeftOverAfterUAndTheListedFunctions() {
        launch(Intent.ACTION_MAIN);
        // Lowercase u, an uppercase function name, an unlisted function and a Chinese character
        // must each be rejected.
        for (String bad : new String[] {"u*2", "SIN(U)", "sqrt(U)", "U*二"}) {
            activity.edit_formu.performClick();
            activity.formula.setText(bad);
            activity.edit_formu.performClick();
            assertEquals(bad, "存在非法字符，请检查表达式，注意大小写", ShadowToast.getTextOfLatestToast());
            assertTrue(bad, activity.formula.isEnabled());
            assertNull(bad, saved().getString(UartLoopBackActivity.EXPR, null));
            // A valid formula ends edit mode so the next iteration's first click unlocks the field
            // again; clearing the preferences afterwards keeps the next null check meaningful.
            activity.formula.setText("U");
            activity.edit_formu.performClick();
            saved().edit().clear().commit();
        }
    }

    @Test
    public void modeRadiosShowVoltsOrTheSavedUnit() {
        // Stored before launch so the activity finds this unit when it starts.
        saved().edit().putString(UartLoopBackActivity.UNIT, "mA").commit();
        launch(Intent.ACTION_MAIN);
        activity.choseV.performClick();
        assertEquals("V", activity.editunit.getText().toString());
        activity.choseExpr.performClick();
        assertEquals("mA", activity.editunit.getText().toString());
    }

    @Test
    public void channelChoiceIsSavedAtOnceAndSentWhileSampling() throws Exception {
        launch(Intent.ACTION_MAIN);
        select(1);
        assertEquals("通道2", saved().getString(UartLoopBackActivity.CHANNEL_MEMO, null));
        // Choosing a channel before start writes nothing to the adapter.
        assertEquals("", sent());

        activity.writeButton.performClick();
        assertEquals("2222", sent());
        select(4);
        assertEquals("5555", sent());
    }

    @Test
    public void eachControlToggleSendsItsLetterOnAndOff() throws Exception {
        launch(Intent.ACTION_MAIN);
        activity.writeButton.performClick();
        // Discards the start bytes so only the toggles' bytes are compared.
        sent();
        ToggleButton[] ctrs = {activity.ctr1, activity.ctr2, activity.ctr3, activity.ctr4, activity.ctr5};
        for (int i = 0; i < ctrs.length; i++) {
            ctrs[i].performClick();
            ctrs[i].performClick();
            // Turning a toggle on sends its uppercase letter and turning it off sends the
            // lowercase one: ctr1 sends Aa, ctr5 sends Ee.
            assertEquals(String.valueOf((char) ('A' + i)) + (char) ('a' + i), sent());
        }
    }

    @Test
    public void stopSendsZAndEndsSampling() throws Exception {
        launch(Intent.ACTION_MAIN);
        activity.writeButton.performClick();
        // Discards the start bytes so only the stop byte is compared.
        sent();
        activity.stopADC.performClick();

        assertEquals("Z", sent());
        assertTrue(activity.writeButton.isEnabled());
        assertFalse(activity.stopADC.isEnabled());
        assertEquals("已停止", ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void menuItemsOpenTheirDialogs() {
        launch(Intent.ACTION_MAIN);
        int[] items = {R.id.help, R.id.caution, R.id.info, R.id.about};
        int[] texts = {R.string.help, R.string.caution, R.string.info, R.string.about_app};
        String[] titles = {"使用说明", "注意事项", "技术参数", "关于app"};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(titles[i], shadowOf(dialog).getTitle().toString());
            assertEquals(activity.getString(texts[i]), shadowOf(dialog).getMessage().toString());
            assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
            dialog.dismiss();
        }
    }

    @Test
    public void leavingSavesTheSettingsAndBackAsksTwiceThenTheAdapterIsClosed() throws Exception {
        launch(Intent.ACTION_MAIN);
        // The first back press only shows the warning and leaves the activity running.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Typed straight into the field without pressing save, so pause must store the field's
        // current text.
        activity.formula.setText("U+3");
        activity.choseV.performClick();
        controller.pause();
        assertEquals("U+3", saved().getString(UartLoopBackActivity.EXPR, null));
        assertEquals("V", saved().getString(UartLoopBackActivity.UNIT, null));
        assertEquals("0", saved().getString(UartLoopBackActivity.CHOICE, null));
        // Removed between pause and stop, so the assertion below shows that stop writes the
        // channel again.
        saved().edit().remove(UartLoopBackActivity.CHANNEL_MEMO).commit();
        controller.stop();
        assertEquals("通道1", saved().getString(UartLoopBackActivity.CHANNEL_MEMO, null));

        CH34xAndroidDriver driver = activity.uartInterface;
        // Kept before destroy so the driver and reader thread can both be checked after it.
        Thread reader = (Thread) (Object) activity.handlerThread;
        controller.destroy();
        // Cleared so close() does not destroy this activity a second time.
        controller = null;
        assertFalse(driver.isConnected());
        // Waits up to two seconds for the reader thread to end once the driver has closed.
        reader.join(2000);
        assertFalse(reader.isAlive());
    }
}
