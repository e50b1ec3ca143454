/*
 * Hosts a login screen whose form is a mustache template rendered into a WebView, with native
 * views only for the title, account info, a processing panel and an optional promo code field.
 * Creating the view registers the fragment as an Observer of the LoginManager singleton and picks
 * the first form from the manager's state. Page actions come back through LoginJSInterface into
 * jsHandler, which starts a user/password or promo code login, a logout, sign-up or dismissal of
 * the auto-login dialog. Manager notifications then switch between the processing panel, the login
 * form and the logged-in form on the UI thread. The web view stays hidden behind the processing
 * panel until onLoadFinished shows it.
 */
package com.galdaro.visor.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdaro.R;
import com.galdaro.visor.activities.WebActivity;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.loginmanager.Login;
import com.galdaro.visor.loginmanager.LoginManager;
import com.galdaro.visor.loginmanager.profiledata.ProfileData;
import com.galdaro.visor.loginmanager.profiledata.PromoCodeProfile;
import com.galdaro.visor.loginmanager.profiledata.UserPasswordProfile;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.utils.RichTextUtils;
import com.galdaro.visor.utils.SharedPreferencesWrapper;
import com.galdaro.visor.utils.UIUtils;
import com.galdaro.visor.web.LoginJSInterface;
import com.galdaro.visor.web.VisorWebClient;
import com.galdaro.visor.wrappers.UIWrapper;

import es.galdaro.webwrapper.WebWrapper;
import es.galdaro.webwrapper.compiler.CompileListener;
import es.galdaro.webwrapper.webbridge.BaseWrapperBridge;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class CustomLoginFragment extends Fragment implements View.OnClickListener, Observer, LoginJSInterface.LoginWebProvider {

    public static String TAG = CustomLoginFragment.class.getSimpleName();
    /**
     * Links the web view to a LoginJSInterface that calls back into this fragment; created at the
     * end of onCreateView.
     */
    private BaseWrapperBridge baseWrapperBridge;

    /**
     * Constant names are the exact handle strings passed to jsHandler, because Enum.valueOf
     * matches names case-sensitively.
     */
    private enum JSTypes {
        onLogin,
        onSignUp,
        onLogout,
        onDontShow,
        onPromoCode
    }

    public static final String IS_DIALOG = "IS_DIALOG";
    /**
     * Argument key that selects dialog mode: it picks the dialog layout, sets the template's
     * isDialog flag, allows the "don't show" button and turns on the container resize in
     * onLoadFinished.
     */
    public static final String AUTO_DIALOG = "AUTO_DIALOG";

    /**
     * Zero-saturation filter built in onCreate; setEnabledButton applies it to gray out a disabled
     * button.
     */
    private ColorFilter mGrayscaleFilter;
    private LinearLayout mProcessingPanel;
    private TextView mAccountDisplayName;
    private ImageView mAccountIcon;
    private RelativeLayout mContainer;
    private RelativeLayout mAccountDescription;
    /**
     * True from registration in onCreateView until onDestroyView; read and written only while
     * holding the LoginManager lock, so update cannot re-register a fragment whose view is gone.
     */
    private boolean mObserving;
    private EditText mTextPromoCode;

    /**
     * Its tag holds a PromoButtonState, which onClick reads to decide between unlocking the field
     * and submitting the code.
     */
    private Button mButtonPromoCode;
    private WebView webView;

    private enum PromoButtonState {
        VALIDATE, CHANGE
    }

    /**
     * showLoginForm acts on LOGIN, LOGOUT and INPROCESS; LOGOUT_PROMO reaches its final branch and
     * changes nothing.
     */
    enum TypeLoginForm {
        LOGIN, LOGOUT, LOGOUT_PROMO, INPROCESS
    }

    /**
     * Turns plain URLSpans into CustomURLSpans so a tapped link opens in WebActivity instead of an
     * outside browser. The activity is held weakly so the converted text does not keep it alive.
     */
    static class URLSpanConverter implements RichTextUtils.SpanConverter<URLSpan, CustomURLSpan> {
        private WeakReference<FragmentActivity> mWeakRefActivity;

        public URLSpanConverter(FragmentActivity activity) {
            mWeakRefActivity = new WeakReference<FragmentActivity>(activity);
        }

        @Override
        public CustomURLSpan convert(URLSpan span) {
            // If the activity has already been collected, the span gets a null referent and its
            // clicks do nothing.
            return new CustomURLSpan(span.getURL(), mWeakRefActivity.get());
        }
    }

    @SuppressLint("ParcelCreator")
    static class CustomURLSpan extends URLSpan {
        private WeakReference<FragmentActivity> mWeakRefActivity;

        public CustomURLSpan(String url) {
            super(url);
        }

        public CustomURLSpan(String url, FragmentActivity activity) {
            super(url);
            mWeakRefActivity = new WeakReference<FragmentActivity>(activity);
        }

        public CustomURLSpan(Parcel src) {
            super(src);
        }

        @Override
        public void onClick(View widget) {
            // Does nothing when the activity has been collected; otherwise opens the span's URL in
            // WebActivity with autoscale on.
            FragmentActivity activity = mWeakRefActivity.get();
            if (activity != null) {
                Intent intent = new Intent(activity, WebActivity.class)
                        .putExtra("uri_web", getURL())
                        .putExtra("autoscale", true);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Enables the promo code button only while the promo code field has text.
     */
    private class PromoCodeTextChangedListener implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Example: typing "A" gives length 1 and enables the button; deleting it gives length
            // 0 and disables it, which also grays it out.
            boolean enable = false;
            if (s.length() > 0) {
                enable = true;
            }
            setEnabledButton(enable, mButtonPromoCode);
        }
    }

    private TextView mTextTitle;
    private TextView mTextLoginMessage;

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Create a filter that converts the bitmap to grayscale
        ColorMatrix grayMatrix = new ColorMatrix();
        // Saturation 0 removes all colour, so a background drawn through this matrix comes out in
        // grays.
        grayMatrix.setSaturation(0);
        mGrayscaleFilter = new ColorMatrixColorFilter(grayMatrix);
    }

    /**
     * Asign view objects to corresponding consts.
     *
     * @param v view that contains fragment.
     */
    private void bindViews(View v) {
        mTextTitle = (TextView) v.findViewById(R.id.login_text_title);
        mAccountDescription = (RelativeLayout) v.findViewById(R.id.display_account);
        mAccountDisplayName = (TextView) v.findViewById(R.id.text_login_display_name);
        mTextLoginMessage = (TextView) v.findViewById(R.id.login_text_description);
        mAccountIcon = (ImageView) v.findViewById(R.id.login_account_icon);
        mProcessingPanel = (LinearLayout) v.findViewById(R.id.login_layout_processing);

        webView = (WebView) v.findViewById(R.id.webView);
        mContainer = (RelativeLayout) v.findViewById(R.id.fragment_login_container);


        // The page is hidden and the processing panel shown until onLoadFinished reports that the
        // rendered template has loaded.
        webView.setVisibility(View.GONE);
        // A ColorDrawable of colour 0 is fully transparent, so the fragment's background shows
        // through the page.
        webView.setBackgroundDrawable(new ColorDrawable(0));
        mProcessingPanel.setVisibility(View.VISIBLE);


        webSettings(webView);
        webView.setWebViewClient(new VisorWebClient(getActivity()));

        // The promo views are looked up only when promo codes are configured; otherwise both
        // fields stay null and the promo code paths cannot run.
        if (AppConfig.getInstance().usePromoCode()) {
            mTextPromoCode           = (EditText) v.findViewById(R.id.text_promo_code);
            mButtonPromoCode        = (Button) v.findViewById(R.id.login_button_promocode);
        }
    }

    /**
     * Update setting of webview
     *
     * @param webView
     */
    private void webSettings(WebView webView) {
        WebSettings localWebSettings = webView.getSettings();
        // JavaScript is needed because the rendered page reports its actions back through the
        // bridge to jsHandler.
        localWebSettings.setJavaScriptEnabled(true);
        localWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        localWebSettings.setSupportZoom(false);
        localWebSettings.setAllowFileAccess(true);
        localWebSettings.setAllowContentAccess(true);
        localWebSettings.setSupportMultipleWindows(true);
        localWebSettings.setDomStorageEnabled(true);
        localWebSettings.setDatabaseEnabled(true);
        localWebSettings.setAppCacheEnabled(true);
        localWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Stops the WebView from storing what is typed into page forms, such as the password
        // field.
        localWebSettings.setSaveFormData(false);
    }

    private void initViews(View v) {
        TextView processTxt = (TextView)v.findViewById(R.id.login_text_sendData);
        // The processing panel's label comes from the level-based text resources.
        processTxt.setText(ResourceResolver.getTextByLevel("text_login_process"));
    }

    /*
     * (non-Javadoc)
     *
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments the fragment uses the full-screen layout; with AUTO_DIALOG true it
        // inflates the dialog layout.
        boolean dialog = false;
        if (getArguments() != null) {
            dialog = getArguments().getBoolean(AUTO_DIALOG);
        }
        View v = inflater.inflate(dialog ? R.layout.fragment_login_dialog : R.layout.fragment_login, container, false);
        UIWrapper.setRepeatedBackgroundByLevel(v, "menu_details_bg.png", ResourceResolver.Level.GLOBAL_PAYLOAD);
        bindViews(v);
        initViews(v);

        LoginManager loginMngr = LoginManager.getInstance();
        // Registration, the flag and the state check run under the manager's lock so that they
        // form one step for any other code locking the same object, including update and
        // onDestroyView.
        synchronized (loginMngr) {
            loginMngr.addObserver(this);
            mObserving = true;
            // An in-process login is checked before the logged state, so a login still running
            // shows the processing panel even if a previous login is current.
            if (loginMngr.isLoginInProcess()) {
                showLoginForm(TypeLoginForm.INPROCESS, loginMngr);
            } else {
                if (loginMngr.isLogged()) {
                    showLoginForm(TypeLoginForm.LOGOUT, loginMngr);
                } else {
                    showLoginForm(TypeLoginForm.LOGIN, loginMngr);
                }
            }
        }

        baseWrapperBridge = new BaseWrapperBridge(webView, new LoginJSInterface(this));

        return v;
    }

    private void logoutPromoCode(LoginManager loginMngr) {
        // Requires the current login's profile to be a PromoCodeProfile; the stored code is put
        // back in the field and sent again as a fresh promo code login.
        String promoCode = ((PromoCodeProfile) loginMngr.getCurrentLogin().getProfileData()).getPromoCode();
        clearForm();
        mTextPromoCode.setText(promoCode);
        loginPromoCode();
    }

    private void logoutNormal(LoginManager loginMngr) {
        // The result arrives later through update, where LOGOUT_SUCCESS brings back the login
        // form.
        loginMngr.logout(this);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.login_button_promocode: {
                // Example: a tag of CHANGE unlocks the field and relabels the button for
                // validation; any other tag, including none, submits the field's code.
                if (mButtonPromoCode.getTag() == PromoButtonState.CHANGE) {
                    mTextPromoCode.setEnabled(true);
                    mButtonPromoCode.setTag(PromoButtonState.VALIDATE);
                    mButtonPromoCode.setText(ResourceResolver.getTextByLevel("button_promocode_validate"));
                } else {
                    loginPromoCode();
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Request a login
     * @param user
     * @param password
     */
    private void loginAction(String user, String password) {
        Activity activity = getActivity();
        // Hides the soft keyboard from whichever view has focus; with no focused view there is
        // nothing to hide.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        LoginManager loginMngr = LoginManager.getInstance();
        // Show processing graphic before launching the login
        showLoginForm(TypeLoginForm.INPROCESS, loginMngr);

        ProfileData profile = new UserPasswordProfile(user, password);
        // The fragment passes itself to the manager; the outcome comes back as an update
        // notification, not as a return value.
        loginMngr.login(profile, this);
    }

    private void loginPromoCode() {
        LoginManager loginMngr = LoginManager.getInstance();
        showLoginForm(TypeLoginForm.INPROCESS, loginMngr);
        // A promo code login sends empty user and password values plus the field's text.
        loginMngr.login(new PromoCodeProfile("", "", mTextPromoCode.getText().toString()), this);
    }

    /**
     * Synchronized on the fragment, so two callers cannot interleave form changes.
     */
    private synchronized void showLoginForm(TypeLoginForm type, LoginManager loginMng) {
        if (type == TypeLoginForm.LOGIN) {
            showLogInForm();
        } else if (type == TypeLoginForm.LOGOUT) {
            Login login = loginMng.getCurrentLogin();
            // LOGOUT needs a current login, since its profile and message are read without a null
            // check.
            updateAccountDescription(login.getProfileData(), login.getMessage());
        } else {
            if (type == TypeLoginForm.INPROCESS) {
                showInProgressForm();
            }
        }
    }

    /*
     * Show the login form, rendered from the login template into the web view
     */
    private void showLogInForm() {
        // Each key becomes a variable in login.mustache; keys left out, such as the promo or
        // sign-up texts, leave the template without those values.
        HashMap<String, Object> objectHashMap = new HashMap<>();

        objectHashMap.put("isAndroid", true);
        objectHashMap.put("isDialog", getArguments()!=null?getArguments().getBoolean(AUTO_DIALOG, false) : false);
        objectHashMap.put("showLoginView", true);

        objectHashMap.put("textButtonLogin", ResourceResolver.getTextByLevel("button_login"));
        objectHashMap.put("textHintUser", ResourceResolver.getTextByLevel("text_login_user"));
        objectHashMap.put("textHintPassword", ResourceResolver.getTextByLevel("text_login_password"));
        objectHashMap.put("customLoginMessage", AppConfig.getInstance().getCustomLoginMessage());
        objectHashMap.put("textLabelTitle", ResourceResolver.getTextByLevel("text_loginfragment_title"));
        if(AppConfig.getInstance().usePromoCode()){
            objectHashMap.put("textHintPromoCode", ResourceResolver.getTextByLevel("text_login_promo_code"));
            objectHashMap.put("textButtonValidateCode", ResourceResolver.getTextByLevel("button_promocode_validate"));
        }

        // The sign-up link and its label are sent only when the configured signUpUrl is non-null
        // and non-empty.
        if (AppConfig.getInstance().getURLService("signUpUrl") != null &&  AppConfig.getInstance().getURLService("signUpUrl").length() > 0) {
            objectHashMap.put("signupUrl", AppConfig.getInstance().getURLService("signUpUrl"));
            objectHashMap.put("textButtonSignUp", ResourceResolver.getTextByLevel("button_signup"));
        }

        // True unless the option is explicitly false. Example: absent (null) gives !(false) =
        // true; true gives !(true && false) = true; only false gives !(true && true) = false.
        boolean showAutoLoginDisable = !(VisorApp.getInstance().config.getOptionValueBoolean("showAutoLoginDisableButton", ResourceResolver.Level.GLOBAL_PAYLOAD) != null
                && !VisorApp.getInstance().config.getOptionValueBoolean("showAutoLoginDisableButton", ResourceResolver.Level.GLOBAL_PAYLOAD));
        // The "don't show" button appears only in auto-dialog mode and when the option above
        // allows it.
        if( getArguments()!=null && getArguments().getBoolean(AUTO_DIALOG, false) && showAutoLoginDisable){
            objectHashMap.put("textDontShow", ResourceResolver.getTextByLevel("button_disable_autologin"));
        }
        WebWrapper.getInstance().compile("login.mustache", objectHashMap, new CompileListener() {
            @Override
            public void onCompileFinish(String htmlCompiled) {
                // clearCache(false) drops the in-memory cache but keeps disk files, so the page is
                // rebuilt without deleting stored assets.
                webView.clearCache(false);
                // The base URL points at the app's files directory under webapp/, so relative
                // links in the compiled HTML load from there.
                webView.loadDataWithBaseURL("file://" + getActivity().getFilesDir().getAbsolutePath() + "/webapp/", htmlCompiled, "text/html", "utf-8", null);
            }
        });
    }

    private boolean isEmptyEditText(EditText target) {
        // Returns true only for a zero-length field; whitespace counts as content.
        return target.getText().length() > 0 ? false : true;
    }

    /**
     * Show the logout form (the form that states that the user is logged)
     *
     * @param userName
     */
    private void showLogOutForm(String userName) {

        // Same template as the login form, but with showLogoutView set and the user's name and
        // logout button label.
        HashMap<String, Object> objectHashMap = new HashMap<>();

        objectHashMap.put("isAndroid", true);
        objectHashMap.put("showLogoutView", true);

        objectHashMap.put("textButtonLogout", ResourceResolver.getTextByLevel("button_login_close"));
        objectHashMap.put("textUserName", userName);
        WebWrapper.getInstance().compile("login.mustache", objectHashMap, new CompileListener() {
            @Override
            public void onCompileFinish(String htmlCompiled) {
                // Unlike the login form, this path loads the page without clearing the cache
                // first.
                webView.loadDataWithBaseURL("file://" + getActivity().getFilesDir().getAbsolutePath() + "/webapp/", htmlCompiled, "text/html", "utf-8", null);
            }
        });
        // Ocultar el panel de datos en proceso
        if (mProcessingPanel.getVisibility() == View.VISIBLE) {
            // Hides the spinner that INPROCESS showed, since a login result has now arrived.
            mProcessingPanel.setVisibility(View.GONE);
        }
    }

    private void showInProgressForm() {
        // Only shows the panel; it is hidden again by onLoadFinished or showLogOutForm.
        mProcessingPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Clear the login form.
     */
    private void clearForm() {
    }

    private void updateAccountDescription(ProfileData profileData, String serverMessage) {
        String title = ResourceResolver.getTextByLevel("text_loginfragment_title_logged");

        // The logged-out view is replaced for a user/password login whose code equals "OK",
        // ignoring case, or for an accepted promo code login. Other profiles leave the view as it was.
        if (profileData instanceof UserPasswordProfile) {
            // The code check reads the manager's current login, not the serverMessage argument.
            Login login = LoginManager.getInstance().getCurrentLogin();
            if (login.getCode().equalsIgnoreCase("OK")) {
                showLogOutForm(((UserPasswordProfile) profileData).getUser());
            } else if (profileData instanceof PromoCodeProfile && login.isLogged()) {
                showLogOutForm(((PromoCodeProfile) profileData).getPromoCode());
            }
        }

    }

    @Override
    public void update(Observable observable, Object data) {
        // Notifications run on whatever thread the manager notifies from, so all view work below
        // is posted to the UI thread.
        final LoginManager loginManager = LoginManager.getInstance();
        synchronized (loginManager) {
            // Re-registers only while mObserving is true, under the same lock onDestroyView uses,
            // so a late notification cannot re-subscribe a fragment whose view is gone.
            if (mObserving)
                loginManager.addObserver(this);
        }
        // Only handled while attached, because getActivity is needed to reach the UI thread.
        if (isAdded()) {
            // The notification data must be an Integer status code; anything else fails the cast.
            int value = ((Integer) data).intValue();
            switch (value) {
                case LoginManager.HTTP_ERROR:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An HTTP failure returns to the login form and always shows the fixed
                            // HTTP error text, not a server message.
                            showLoginForm(TypeLoginForm.LOGIN, loginManager);
                            String title = ResourceResolver.getTextByLevel("text_loginfragment_title");
                            String message = ResourceResolver.getTextByLevel("literal_login_error_http");
                            UIUtils.showAlertDialog(getContext(), title, message);
                        }
                    });

                    break;
                case LoginManager.LOGIN_ERROR:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLoginForm(TypeLoginForm.LOGIN, loginManager);
                            Login login = loginManager.getCurrentLogin();
                            String message = login.getMessage();
                            if (message != null && !message.isEmpty()) {
                                String title = ResourceResolver.getTextByLevel("text_dialog_billing_warning");
                                // Turns literal backslash-n sequences from the server into line
                                // breaks; "Bad code\\nTry again" is shown on two lines. Empty or
                                // null messages show no dialog.
                                String literal = message.replace("\\n", "\n");
                                UIUtils.showAlertDialog(getContext(), title, literal);
                            }
                        }
                    });
                    break;
                case LoginManager.LOGIN_SUCCESS:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A successful login shows the logged-in view and, if the server sent
                            // a message, shows it in a dialog titled with the login title.
                            showLoginForm(TypeLoginForm.LOGOUT, loginManager);
                            Login login = loginManager.getCurrentLogin();
                            String message = login.getMessage();
                            if (message != null && !message.isEmpty()) {
                                String title = ResourceResolver.getTextByLevel("text_loginfragment_title");
                                String literal = message.replace("\\n", "\n");
                                UIUtils.showAlertDialog(getContext(), title, literal);
                            }
                        }
                    });
                    break;
                case LoginManager.LOGOUT_SUCCESS:
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            clearForm();
                            // After logout the page goes back to the login form rendered from the
                            // template.
                            showLoginForm(TypeLoginForm.LOGIN, loginManager);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        clearFocusAndHideKeyboard();
    }

    public void clearFocusAndHideKeyboard() {
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.app.Fragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LoginManager loginManager = LoginManager.getInstance();
        // Clearing the flag before removal, under the manager's lock, prevents an update running
        // at the same time from adding the fragment back.
        synchronized (loginManager) {
            mObserving = false;
            loginManager.deleteObserver(this);
        }
    }

    private void setEnabledButton(boolean enable, Button target) {
        if (enable) {
            target.setEnabled(true);
            // A null filter restores the button background's own colours.
            target.getBackground().setColorFilter(null);
        } else {
            target.setEnabled(false);
            target.getBackground().setColorFilter(mGrayscaleFilter);
        }
    }

    @Override
    public void jsHandler(String handle, String message) {
        // An unknown handle makes valueOf throw IllegalArgumentException, so only the five enum
        // names are accepted.
        switch (JSTypes.valueOf(handle)) {
            case onLogin:
                try {
                    // The message must be JSON with user and password keys; a missing key or bad
                    // JSON throws JSONException, which is printed and no login starts.
                    JSONObject jsonObj = new JSONObject(message);
                    if (jsonObj!=null) {
                        final String user = jsonObj.get("user").toString();
                        final String password = jsonObj.get("password").toString();
                        onLogin(user, password);
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }
                break;
            case onSignUp:
                onSignUp();
                break;
            case onLogout:
                onLogout();

                break;
            case onDontShow:
                onDontShow();
                break;
            case onPromoCode:
                onPromoCode(message);
                break;
        }
    }

    private void onLogin(final String user, final String password) {
        // Posted to the UI thread because loginAction hides the keyboard and changes views.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                loginAction(user, password);
            }
        });
    }

    private void onSignUp() {
        // The sign-up page opens in WebActivity, using the configured signUpUrl as both its
        // address and its name.
        Intent intent = new Intent(getActivity(), WebActivity.class)
                .putExtra("fromcustombutton", false)
                .putExtra("uri_web", AppConfig.getInstance().getURLService("signUpUrl"))
                .putExtra("autoscale", true)
                .putExtra("uri_name", AppConfig.getInstance().getURLService("signUpUrl"));
        startActivity(intent);
    }

    private void onLogout() {
        LoginManager loginMngr = LoginManager.getInstance();
        logoutNormal(loginMngr);
    }

    private void onPromoCode(final String promoCode) {
        // Puts the page's code into the native promo field, then starts the promo code login from
        // it, so this requires the promo views to be bound.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                mTextPromoCode.setText(promoCode);
                loginPromoCode();
            }
        });
    }

    private void onDontShow() {
        // Closes the hosting dialog found by the "loadingDialog" tag, allowing state loss so it
        // can be dismissed even after the activity saved its state.
        LoadingDialogFragment loadingDialog = (LoadingDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("loadingDialog");
        loadingDialog.dismissAllowingStateLoss();

        // Stores -1 as the last-shown login dialog value.
        SharedPreferencesWrapper.saveLastLoginDialogShown(-1L);
    }

    @Override
    public void onLoadFinished() {
        // Dialog mode is read once here and captured for the UI-thread task below.
        final boolean dialog = (getArguments() != null ? getArguments().getBoolean(AUTO_DIALOG) : false);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The page has loaded, so the spinner gives way to the web view made visible at
                // the end of this task.
                mProcessingPanel.setVisibility(View.GONE);

                if (dialog) {
                    ViewTreeObserver viewTreeObserver = mContainer.getViewTreeObserver();
                    // Waits for the first pass where the container has a measured height, then
                    // switches it to full width and content height once.
                    viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            final int height = mContainer.getMeasuredHeight();
                            // While the height is still 0 the listener stays registered and runs
                            // again before the next frame.
                            if (height != 0) {
                                mContainer.getViewTreeObserver().removeOnPreDrawListener(this);

                                mContainer.getLayoutParams();

                                FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(
                                        FrameLayout.LayoutParams.MATCH_PARENT,
                                        FrameLayout.LayoutParams.WRAP_CONTENT);
                                mContainer.setLayoutParams(llp);

                            }

                            // Returning false cancels the current draw pass each time it runs, so
                            // the frame is drawn again with the layout that is current.
                            return false;
                        }
                    });
                }
                webView.setVisibility(View.VISIBLE);
            }
        });
    }
}
