/*
 * Runs the account screens (login, registration, password reset and change, logout, feedback,
 * about) under Robolectric against the backend replacement. Each test checks two things: what the
 * app shows, such as toasts, steps and started activities, and what the backend then holds. The
 * app's requests finish in the background, so the helpers poll through Host.waitFor until a step,
 * toast or started activity appears. Reads and writes of the backend's users and feedbacks hold
 * its monitor. Tests that change a password work on a new account with a random phone, so seed
 * users stay as they are.
 */
package cn.fenretor.ifans.module.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.fenretor.ifans.Host;
import cn.fenretor.ifans.MainActivity;
import cn.fenretor.ifans.R;
import cn.fenretor.ifans.util.PrefUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import backend.Backend;
import backend.User;

/** The account jobs (login, register, reset, settings) run through the app's screens against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Source of the random phone digits and user ids, so new accounts do not reuse a seed user's
     * phone.
     */
    private static final Random random = new Random();
    /**
     * The backend of the running test, set again before each test.
     */
    private Backend b;

    @Before
    public void setUp() {
        // Started before every test, so each screen the test opens has a server to talk to.
        b = Backend.start();
    }

    @Test
    public void loginStoresSessionAndOpensMain() throws Exception {
        // Cleared first, so the assertion below can only pass if this login set the flag.
        PrefUtils.setIsLogin(false);
        logIn("13800000001", "password12");
        assertTrue(PrefUtils.getIsLogin());
        // Held while reading users, the same monitor newUser holds when it adds one.
        synchronized (b) {
            // The stored token must be the one the backend keeps for seed user 1, not just any
            // value.
            assertEquals(b.users.get(1).token, PrefUtils.getToken());
        }
        assertFalse(PrefUtils.getSessionId().isEmpty());
    }

    @Test
    public void loginRefusesBadPhoneLocallyAndWrongPassword() throws Exception {
        // The ten-digit number fails the app's own phone check, so it gets a toast without a
        // request.
        Activity login = start(LoginActivity.class);
        type(login, R.id.et_username, "1380000000");
        type(login, R.id.et_password, "password12");
        login.findViewById(R.id.btn_login).performClick();
        assertEquals("手机号码格式错误", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_username, "13800000001");
        type(login, R.id.et_password, "password99");
        login.findViewById(R.id.btn_login).performClick();
        toast("密码错误");
        // the bad phone sent nothing: no answer of its own came before the wrong password's
        assertEquals(2, ShadowToast.shownToastCount());
        // Neither failure closes the login screen.
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerUploadsAvatarThenLogsIn() throws Exception {
        // An 11-digit number, "139" plus eight zero-padded random digits; for example nextInt
        // giving 4521 yields 13900004521.
        String phone = "139" + String.format("%08d", random.nextInt(100000000));
        Activity reg = start(RegistryActivity.class);
        type(reg, R.id.et_phone, phone);
        reg.findViewById(R.id.btn_next_to_second).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The confirmation shows the number with the +86 prefix before any code is sent.
        assertEquals("+86 " + phone, shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        visible(reg, R.id.ll_step_second);

        // The code the backend issued for this phone under country code 86.
        type(reg, R.id.et_verify_code, Backend.smsCode("86", phone));
        type(reg, R.id.et_password, "secret_123");
        reg.findViewById(R.id.btn_next_to_third).performClick();
        visible(reg, R.id.ll_step_third);

        // a photo taken with the camera goes to the crop from where the camera put it
        reg.findViewById(R.id.iv_add_head).performClick();
        // Item 1 of the photo dialog is the camera.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        IntentForResult capture = forResult(reg);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertNotNull(output);
        // The camera answers with no data, so the crop must take its input from the EXTRA_OUTPUT
        // uri it gave the camera.
        shadowOf(reg).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(output, forResult(reg).intent.getData());

        reg.findViewById(R.id.iv_add_head).performClick();
        // Item 0 is the gallery, picked with request code 1; the crop after it uses request code
        // 3.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        IntentForResult pick = forResult(reg);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(1, pick.requestCode);
        shadowOf(reg).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        IntentForResult crop = forResult(reg);
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(3, crop.requestCode);
        // The crop's answer carries the image as a bitmap in the "data" extra: 320×320, filled
        // with one colour.
        Bitmap cropped = Bitmap.createBitmap(320, 320, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(0xff3366cc);
        shadowOf(reg).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        // the user taps "next" until the upload has completed
        final View next = reg.findViewById(R.id.btn_next_to_fourth);
        final View fourth = reg.findViewById(R.id.ll_step_fourth);
        // Each poll taps "next" again, because a tap made before the upload finishes does not
        // advance.
        assertTrue(Host.waitFor("the fourth step once the avatar is uploaded", () -> {
            next.performClick();
            return fourth.getVisibility() == View.VISIBLE;
        }));

        type(reg, R.id.et_nickname, "新人");
        reg.findViewById(R.id.iv_woman).performClick();
        reg.findViewById(R.id.tv_born).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 4 is May; the screen shows "1996-05-9" with the day
        // unpadded, while the backend stores "19960509".
        date.updateDate(1996, 4, 9);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Runs what the dialog's button posted, so the chosen date reaches tv_born before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1996-05-9", ((TextView) reg.findViewById(R.id.tv_born)).getText().toString());
        reg.findViewById(R.id.btn_finish).performClick();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(reg.isFinishing());
        assertTrue(ShadowToast.showedToast("注册成功"));
        assertTrue(PrefUtils.getIsLogin());
        synchronized (b) {
            User u = b.userByPhone(phone);
            assertEquals(Arrays.asList("新人", "f", "19960509", "secret_123"),
                    Arrays.asList(u.nickname, u.gender, u.born, u.password));
            // The uploaded avatar is stored under a name that begins with "head_" and the phone.
            assertTrue(u.head.startsWith(Backend.imgUrl("head_" + phone)));
            assertEquals(u.token, PrefUtils.getToken());
        }
        // The new account also logs in with the password chosen at step two.
        logIn(phone, "secret_123");
    }

    /**
     * The first number belongs to a seed user and must be refused. A fresh number then meets one
     * failed SMS request, a retry, and a wrong code.
     */
    @Test
    public void registerChecksThePhoneEnteredLastAndItsCode() throws Exception {
        Activity reg = start(RegistryActivity.class);
        type(reg, R.id.et_phone, "13800000002");
        reg.findViewById(R.id.btn_next_to_second).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast("该手机号已注册");
        // the same dialog comes back for the corrected number, and its OK checks that number
        String phone = "139" + String.format("%08d", random.nextInt(100000000));
        type(reg, R.id.et_phone, phone);
        // while the SMS service fails, the user is told and stays on step one
        b.failNext("/sms/send", null);
        reg.findViewById(R.id.btn_next_to_second).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        toast("获取验证码失败，请重新发送");
        // After the failed send the second step stays hidden.
        assertEquals(View.GONE, reg.findViewById(R.id.ll_step_second).getVisibility());
        reg.findViewById(R.id.btn_next_to_second).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        visible(reg, R.id.ll_step_second);
        // the server checks the code it issued for that phone
        String code = Backend.smsCode("86", phone);
        // The issued code plus one, wrapped to four digits, so it never matches: 1234 gives
        // "1235", and 9999 gives 10000 % 10000 = "0000".
        type(reg, R.id.et_verify_code, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
        type(reg, R.id.et_password, "secret_123");
        reg.findViewById(R.id.btn_next_to_third).performClick();
        toast("验证失败，请重新操作");
        // A wrong code keeps the third step hidden.
        assertEquals(View.GONE, reg.findViewById(R.id.ll_step_third).getVisibility());
    }

    @Test
    public void resetPasswordThenOnlyTheNewOneLogsIn() throws Exception {
        // A new account, so resetting its password leaves the seed users' logins as they are.
        User u = newUser("oldpass_11");
        Activity login = start(LoginActivity.class);
        login.findViewById(R.id.tv_forgot).performClick();
        Activity reset = Host.next();
        assertTrue(reset instanceof ResetPasswordActivity);
        toStepTwo(reset, u.phone);
        type(reset, R.id.et_verify_code, Backend.smsCode("86", u.phone));
        type(reset, R.id.et_new_password, "newpass_22");
        reset.findViewById(R.id.btn_ok).performClick();
        // A successful reset opens the login screen and closes the reset screen.
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(reset.isFinishing());

        logIn(u.phone, "newpass_22");
        Activity again = start(LoginActivity.class);
        type(again, R.id.et_username, u.phone);
        type(again, R.id.et_password, "oldpass_11");
        again.findViewById(R.id.btn_login).performClick();
        // The old password is refused after the reset.
        toast("密码错误");
    }

    @Test
    public void resetResendSendsAnotherCodeAfterTheCountdown() throws Exception {
        User u = newUser("oldpass_11");
        Activity reset = start(ResetPasswordActivity.class);
        toStepTwo(reset, u.phone);
        final Button resend = (Button) reset.findViewById(R.id.btn_resend);
        // Moves the main looper's clock 61 s ahead, so the countdown started at step two runs out
        // and the button offers to resend.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("重新发送", resend.getText().toString());
        assertTrue(resend.isEnabled());
        resend.performClick();
        // the countdown starts again once the SMS service has sent the new code
        assertTrue(Host.waitFor("the countdown to start again", () -> !resend.isEnabled()));
        // While counting down, the button shows seconds remaining, ending in "s".
        assertTrue(resend.getText().toString().endsWith("s"));
    }

    @Test
    public void updatePasswordChecksTheOldOne() throws Exception {
        User u = newUser("oldpass_11");
        logIn(u.phone, "oldpass_11");
        Activity setting = start(SettingActivity.class);
        setting.findViewById(R.id.btn_update_password).performClick();
        Activity update = Host.next();
        assertTrue(update instanceof UpdatePasswordActivity);
        type(update, R.id.et_password, "wrongpass_1");
        type(update, R.id.et_new_password, "newpass_33");
        type(update, R.id.et_confirm_new_password, "newpass_33");
        update.findViewById(R.id.btn_submit).performClick();
        // The wrong old password is refused, and the same screen is then used with the right one.
        toast("原始密码错误");
        type(update, R.id.et_password, "oldpass_11");
        update.findViewById(R.id.btn_submit).performClick();
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertEquals("修改密码成功", ShadowToast.getTextOfLatestToast());
        synchronized (b) {
            // u is the object stored in the backend's users map, so the password change shows up
            // on it directly.
            assertEquals("newpass_33", u.password);
        }
    }

    @Test
    public void logoutEndsTheSessionAndOpensLogin() throws Exception {
        User u = newUser("oldpass_11");
        logIn(u.phone, "oldpass_11");
        Activity setting = start(SettingActivity.class);
        setting.findViewById(R.id.btn_logout).performClick();
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        // The settings screen closes in the background after logout, so this waits instead of
        // checking at once.
        assertTrue(Host.waitFor("the settings to close", setting::isFinishing));
        assertFalse(PrefUtils.getIsLogin());
        // the old token no longer gets a session: feedback sends the user to login, nothing is kept
        Activity feedback = start(FeedbackActivity.class);
        type(feedback, R.id.et_content, "还在吗");
        feedback.findViewById(R.id.btn_submit).performClick();
        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        synchronized (b) {
            // No feedback was stored under this user's id, because the old token got no session.
            for (JSONObject f : b.user.feedbacks) assertTrue(f.getInt("user_id") != u.id);
        }
        // logging out marks the user logged out also when the server no longer knows the session,
        // or can't be reached
        for (JSONObject answer : new JSONObject[] {Backend.fail(1, "尚未登录"), null}) {
            logIn(u.phone, "oldpass_11");
            b.failNext("/user/LogOut.do", answer);
            start(SettingActivity.class).findViewById(R.id.btn_logout).performClick();
            assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
            // Gives the logout request time to end and the app time to update its preferences
            // before the flag is read.
            Host.idle(500);
            assertFalse(PrefUtils.getIsLogin());
        }
        // The toast from the last pass, when the server could not be reached.
        toast("连接失败，服务器上的登录未退出");
    }

    @Test
    public void feedbackIsSentWithItsTypeAndEmptyTextIsNot() throws Exception {
        User u = newUser("oldpass_11");
        logIn(u.phone, "oldpass_11");
        Activity setting = start(SettingActivity.class);
        setting.findViewById(R.id.btn_feedback).performClick();
        Activity feedback = Host.next();
        assertTrue(feedback instanceof FeedbackActivity);
        // With empty content the app refuses locally and sends nothing.
        feedback.findViewById(R.id.btn_submit).performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());

        feedback.findViewById(R.id.rl_type).performClick();
        // The type chooser is a popup window; its Bug entry is sent as type 3.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_bug).performClick();
        assertEquals("Bug", ((TextView) feedback.findViewById(R.id.tv_type)).getText().toString());
        type(feedback, R.id.et_content, "列表刷新后重复");
        feedback.findViewById(R.id.btn_submit).performClick();
        toast("感谢您的反馈，我们会尽快处理");
        assertTrue(feedback.isFinishing());
        synchronized (b) {
            int sent = 0;
            for (JSONObject f : b.user.feedbacks) {
                if (f.getInt("user_id") == u.id) {
                    sent++;
                    assertEquals(3, f.getInt("type"));
                    assertEquals("列表刷新后重复", f.getString("contents"));
                }
            }
            // Exactly one feedback from this user, so the empty submit above stored nothing.
            assertEquals(1, sent);
        }
    }

    @Test
    public void aboutUsOpensTheUserProtocol() throws Exception {
        // No login is needed to reach the protocol page.
        Activity setting = start(SettingActivity.class);
        setting.findViewById(R.id.btn_about_us).performClick();
        Activity about = Host.next();
        assertTrue(about instanceof AboutUsActivity);
        about.findViewById(R.id.rl_protocol).performClick();
        Activity protocol = Host.next();
        assertTrue(protocol instanceof UserProtocolActivity);
        assertTrue(Host.texts(protocol.getWindow().getDecorView()).contains("用户协议"));
    }

    /** Logs in through LoginActivity and takes the MainActivity it opens (not started). */
    private static void logIn(String phone, String password) throws Exception {
        Activity login = start(LoginActivity.class);
        type(login, R.id.et_username, phone);
        type(login, R.id.et_password, password);
        login.findViewById(R.id.btn_login).performClick();
        // started() also takes this intent off the app's list, so a later started() call sees only
        // newer activities.
        assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    /**
     * Enters the phone, taps next and confirms the dialog, then waits for step two, which appears
     * once the code has been sent.
     */
    private static void toStepTwo(Activity reset, String phone) throws Exception {
        type(reset, R.id.et_phone, phone);
        reset.findViewById(R.id.btn_next).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        visible(reset, R.id.ll_step_second);
    }

    /** A fresh account of the server's, so no seed user's password changes. */
    private User newUser(String password) {
        User u = new User();
        // "137" plus eight random digits; this prefix differs from the "139" that registration
        // tests use.
        u.phone = "137" + String.format("%08d", random.nextInt(100000000));
        u.password = password;
        // substring(7) of the 11-digit phone gives its last four digits.
        u.nickname = "阿" + u.phone.substring(7);
        u.gender = "m";
        u.born = "19900101";
        u.head = Backend.imgUrl("head_" + u.phone + ".png");
        synchronized (b) {
            // Ids start above 1000 plus the current user count.
            u.id = 1000 + b.users.size() + random.nextInt(100000);
            b.users.put(u.id, u);
        }
        return u;
    }

    /**
     * An explicit intent, built up to a resumed activity by Host.start.
     */
    private static Activity start(Class<? extends Activity> cls) throws Exception {
        return Host.start(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /** The next activity started for a result, also taken off the app's list of started activities. */
    private static IntentForResult forResult(Activity activity) {
        // Without this call the camera, pick and crop intents would stay queued, and started()
        // would return one of them instead of MainActivity.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static Intent started() throws Exception {
        // Host.waitFor fails after Host.WAIT if no activity is started.
        Intent intent = Host.waitFor("the app to start an activity", () -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNotNull(intent);
        return intent;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void visible(final Activity activity, final int id) throws Exception {
        // The id's resource name goes into the failure message, for example "ll_step_second to
        // show".
        assertTrue(Host.waitFor(activity.getResources().getResourceEntryName(id) + " to show",
                () -> activity.findViewById(id).getVisibility() == View.VISIBLE));
    }

    private static void toast(final String text) throws Exception {
        // Only the latest toast is compared, and null keeps waitFor polling. A later toast
        // replaces an earlier one, so expected toasts must be checked in the order they appear.
        assertEquals(text, Host.waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast())
                ? text : null));
    }
}
