/*
 * Shows the not-logged-in screen and handles taps on its login button, cancel/start button and
 * guide link through a single onClick. onCreateView picks one of two layouts depending on
 * ApplianceUtility.isGooglePlayAvailable. The "from" extra of the activity intent decides between
 * a full-screen startup look and a session-expired message, and it sets startupMode, which onClick
 * reads later. The login helper comes from newInstance, or from the host CocoroIDLoginActivity in
 * onStart when it is still null. onStart binds custom tabs through it and onDestroy unbinds them.
 */
package jp.co.welrirel.android.emopar.preference.cocoroid;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.appliance2.ApplianceUtility;
import app.device.AppThemeKt;
import settings.AppPreferences;

import jp.co.welrirel.android.emopar.R;
import jp.co.welrirel.android.emopar.preference.EmoparSettingActivity;

/**
 * CocoroID未ログイン状態の表示。
 */
public class CocoroIdNotLoginFragment extends Fragment implements View.OnClickListener {
    private final String tag = "CocoroIDNotLoginFragment";
    /**
     * Opened with an ACTION_VIEW intent when the guide link is tapped.
     */
    private final String guideUrl = "https://portal.example/sic-front/static/contents/guide/F020101.html";
    private TextView guideLink = null;
    private Button loginButton = null;
    private Button startButton = null;
    private TextView messageText = null;
    /**
     * Set by newInstance, or looked up from the host activity in onStart when null; used for the
     * login request and for binding custom tabs.
     */
    private LoginHelper loginController = null;
    /**
     * True only when the activity was opened from the STARTUP entry point; the cancel handler
     * reads it to decide whether to open the settings screen before finishing.
     */
    private boolean startupMode = false;

    /**
     * One listener serves three views, told apart by view id; the start/cancel button is wired
     * only in startup mode, so its case runs only then.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cocoroid_login_btn: {
            loginController.requestCloudKey();
            break;
        }
        case R.id.cancel_btn: {
            // In startup mode the flow continues to the settings screen; otherwise the activity
            // simply closes.
            if (startupMode) {
                // Start EmoparSetting
                AppPreferences.getInstance().putBoolean("BalloonTipsEnable", true);
                Intent intent = new Intent();
                intent.setClass(getActivity(), EmoparSettingActivity.class);
                intent.putExtra("from", "CocoroIDNotLoginFragment");
                // CLEAR_TOP brings an existing EmoparSettingActivity in the task to the top and
                // removes activities above it, instead of stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            // Runs in both modes, so after cancel the not-logged-in activity is gone from the back
            // stack.
            getActivity().finish();
            break;
        }
        case R.id.cocoroid_login_guide_link: {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(guideUrl));
            // NEW_TASK lets the browser open in its own task rather than inside this one.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getActivity(), R.string.message_no_web_browser, Toast.LENGTH_SHORT).show();
            }
            break;
        }
        }
    }

    /**
     * The helper is held only in a field and not in fragment arguments, so a fragment the system
     * recreates starts with null and relies on the fallback in onStart.
     */
    public static CocoroIdNotLoginFragment newInstance(LoginHelper controller) {
        CocoroIdNotLoginFragment fragment = new CocoroIdNotLoginFragment();
        fragment.setLoginController(controller);
        return fragment;
    }

    private void setLoginController(LoginHelper controller) {
        loginController = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                          Bundle savedInstanceState) {
        View view = null;

        if (ApplianceUtility.isGooglePlayAvailable(getActivity())) {
            view = inflater.inflate(R.layout.fragment_cocoro_id_not_login, container, false);
        } else {
            view = inflater.inflate(R.layout.fragment_cocoro_id_not_login_nogms, container, false);
        }

        guideLink = (TextView)view.findViewById(R.id.cocoroid_login_guide_link);
        guideLink.setOnClickListener(this);

        loginButton = (Button)view.findViewById(R.id.cocoroid_login_btn);
        loginButton.setOnClickListener(this);
        startButton = (Button)view.findViewById(R.id.cancel_btn);
        messageText = (TextView)view.findViewById(R.id.cocoroid_login_message);

        // Defaults to -1 when the extra is absent, which never equals an enum ordinal (ordinals
        // start at 0), so such launches take the session-expired branch.
        int from = getActivity().getIntent().getIntExtra("from", -1);
        if (from == CocoroIDLoginActivity.LoginEntryPoint.STARTUP.ordinal()) {
            // ステータスバーを隠す
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            AppThemeKt.applyBottomInsetPadding(view);
            View decorView = getActivity().getWindow().getDecorView();
            // ORs the layout-fullscreen flag into the current flags, keeping the ones already set,
            // so the layout extends under the status bar area.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            int newUiOptions = decorView.getSystemUiVisibility();
            newUiOptions |= uiOptions;
            decorView.setSystemUiVisibility(newUiOptions);
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            // Startup look: a dedicated background color and a visible frog character.
            view.findViewById(R.id.cocoroid_login_fragment).setBackgroundColor(getActivity().getResources().getColor(R.color.cocoroid_start_up_background_color));
            view.findViewById(R.id.cocoroid_login_character_frog).setVisibility(View.VISIBLE);
            startupMode = true;

            startButton.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.INVISIBLE);
            startButton.setOnClickListener(this);
        } else {
            view.findViewById(R.id.cocoroid_menu_character_frog).setVisibility(View.GONE);

            // The message is HTML; with LinkMovementMethod set, links inside it can be tapped, and
            // flag 0 is the legacy parsing mode.
            Spanned text = Html.fromHtml(getString(R.string.cocoroid_error_session_expired), 0);
            MovementMethod method = LinkMovementMethod.getInstance();

            messageText.setMovementMethod(method);
            messageText.setText(text);

            // Outside startup the start button stays hidden and has no listener.
            startButton.setVisibility(View.INVISIBLE);
            messageText.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        loginController.unbindCustomTabs();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Covers a fragment created without newInstance; the cast requires the host to be
        // CocoroIDLoginActivity.
        if (loginController == null) {
            loginController = ((CocoroIDLoginActivity)getActivity()).getLoginHelper();
        }
        loginController.bindCustomTabs(getActivity());
    }
}
