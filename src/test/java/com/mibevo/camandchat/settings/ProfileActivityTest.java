/*
 * Edits the member's own profile from the settings section against the stub server. One test saves
 * a new nickname and age, then checks the server row, TopApplication's myUserName and RESULT_OK.
 * The other test tries a nickname another member holds and expects a refusal that changes nothing.
 */
package com.mibevo.camandchat.settings;

import android.app.Activity;
import android.widget.ImageView;

import com.beardedhen.androidbootstrap.BootstrapEditText;
import com.mibevo.camandchat.R;
import com.mibevo.camandchat.view.ProfileActivity;
import com.skydoves.powerspinner.PowerSpinnerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class ProfileActivityTest extends SettingsTestBase {

    private ProfileActivity openProfile() {
        return open(ProfileActivity.class, fromSettings(R.id.config_user_image_btn, ProfileActivity.class));
    }

    @Test
    public void showsMyProfileAndSavesANewNicknameAndAge() {
        Map<String, Object> me = me("민수", "남", "user_age", "30대");
        ProfileActivity activity = openProfile();
        BootstrapEditText name = activity.findViewById(R.id.update_user_name);
        PowerSpinnerView age = activity.findViewById(R.id.update_user_age);
        // The fields are filled from the server's reply, so the test waits for the name before
        // reading any of them.
        waitUntil(() -> "민수".equals(name.getText().toString()));
        assertEquals("30대", age.getText().toString());
        assertEquals("남", ((PowerSpinnerView) activity.findViewById(R.id.update_user_gender)).getText().toString());
        // Gender is shown but disabled, so only the name and age can change.
        assertFalse(activity.findViewById(R.id.update_user_gender).isEnabled());
        // The image view also gets its drawable later than the opening.
        waitUntil(() -> ((ImageView) activity.findViewById(R.id.update_user_image)).getDrawable() != null);

        name.setText("민수킹");
        age.selectItemByIndex(3); // 40대
        activity.findViewById(R.id.user_profile_save_btn).performClick();

        waitUntil(() -> "수정완료".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("민수킹", me.get("user_name"));
        assertEquals("40대", me.get("user_age"));
        assertEquals("민수킹", app().myUserName);
        // The result code is read after finish(), by which time saving has set it.
        activity.finish();
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(activity).getResultCode());
    }

    @Test
    public void aNicknameTakenByAnotherMemberIsRefused() {
        Map<String, Object> me = me("민수", "남");
        // A second member, on another device, already holds the nickname 지수.
        member("other-device", "지수", "여");
        ProfileActivity activity = openProfile();
        BootstrapEditText name = activity.findViewById(R.id.update_user_name);
        waitUntil(() -> "민수".equals(name.getText().toString()));

        name.setText("지수");
        activity.findViewById(R.id.user_profile_save_btn).performClick();

        waitUntil(() -> "닉네임 중복!! 다른 닉네임을 입력 하세요.".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, both the server row and the in-app name keep the old nickname.
        assertEquals("민수", me.get("user_name"));
        assertEquals("민수", app().myUserName);
    }
}
