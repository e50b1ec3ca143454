/*
 * Shows a login panel that switches between a credentials form, a logged-in (logout) form and a
 * progress panel, driven by the state of the shared LoginManager. At view creation the fragment
 * registers as an observer and picks its first form from the manager's in-process and logged
 * flags. Button clicks and Enter keys build a UserPasswordProfile or PromoCodeProfile and start a
 * login, or start a logout. The manager's Integer notifications then pick the next form on the UI
 * thread. The login button's tag records which action it performs, and the promo-code views exist
 * only when AppConfig enables promo codes.
 */
package com.galdaro.visor.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import com.galdaro.visor.wrappers.UIWrapper;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * Fragment to login and logout user.
 *
 */

@SuppressLint("ValidFragment")
public class LoginFragment extends Fragment implements View.OnClickListener, Observer {

	/**
	 * Key of a boolean argument; it is not read anywhere in this class.
	 */
	public static final String IS_DIALOG = "IS_DIALOG";
	/**
	 * Key of a boolean argument; when true, the container is resized to wrap its content and the
	 * "don't show again" button may appear.
	 */
	public static final String AUTO_DIALOG = "AUTO_DIALOG";

	/**
	 * Types of form in the view
	 *
	 */
	enum TypeLoginForm {LOGIN, LOGOUT, LOGOUT_PROMO, INPROCESS};

	//Buttons state for promo code view
	private enum PromoButtonState {VALIDATE, CHANGE};

	/**
	 * View references filled by bindViews; all are set before initViews or any show*Form method
	 * runs.
	 */
	private TextView mTextTitle;
	private RelativeLayout mAccountDescription;
	private TextView mAccountDisplayName;
	private TextView mTextLoginMessage;
	private ImageView mAccountIcon;
	private LinearLayout mProcessingPanel;
	private EditText mTextLoginUser;
	private EditText mTextLoginPassword;
	/**
	 * Stays null unless AppConfig.usePromoCode() is true, so promo logic first tests it against
	 * null.
	 */
	private EditText mTextPromoCode;
	/**
	 * Its tag holds a TypeLoginForm (LOGIN or LOGOUT), set by the show*Form methods and read by
	 * onClick to choose between logging in and logging out.
	 */
	private Button mButtonLogin;
	/**
	 * Its tag holds a PromoButtonState: VALIDATE submits the code, CHANGE unlocks the promo field
	 * for editing.
	 */
	private Button mButtonPromoCode;
	private TextView mCustomLoginMessage;
	private Button loginButtonDontShowAgain;
	private RelativeLayout mLoginDefault;
	private FrameLayout mContainer;
	/**
	 * Applied to a button background when it is disabled, so disabled buttons render without
	 * color.
	 */
	private ColorFilter mGrayscaleFilter;
	/**
	 * True from view creation until onDestroyView; update re-registers with the manager only while
	 * it is set, and both read or write it under the manager's lock.
	 */
	private boolean mObserving;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A saturation of 0 turns the matrix into a grayscale conversion for mGrayscaleFilter.
		ColorMatrix grayMatrix = new ColorMatrix();
		grayMatrix.setSaturation(0f);
		mGrayscaleFilter = new ColorMatrixColorFilter(grayMatrix);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Views are bound first, then configured, and only then does the fragment register for
		// login events, so no notification can reach null views.
		View view = inflater.inflate(R.layout.fragment_login, container, false);
		UIWrapper.setRepeatedBackgroundByLevel(view, "menu_details_bg.png", ResourceResolver.Level.GLOBAL_PAYLOAD);
		bindViews(view);
		initViews(view);

		// See the status of Login to create form
		LoginManager loginManager = LoginManager.getInstance();
		// Locking the manager makes registering, setting mObserving and reading the login state
		// one step relative to update and onDestroyView, which lock the same object.
		synchronized (loginManager) {
			loginManager.addObserver(this);
			mObserving = true;
			// An in-progress login takes precedence over the logged flag; otherwise a logged user
			// gets the logout form and everyone else the login form.
			if(loginManager.isLoginInProcess())
				showLoginForm(TypeLoginForm.INPROCESS, loginManager);
			else
				if(loginManager.isLogged())
					showLoginForm(TypeLoginForm.LOGOUT, loginManager);
				else
					showLoginForm(TypeLoginForm.LOGIN, loginManager);


			return view;
	}
	}

	private void bindViews(View view) {
		mTextTitle = (TextView) view.findViewById(R.id.login_text_title);
		mAccountDescription = (RelativeLayout) view.findViewById(R.id.display_account);
		mAccountDisplayName = (TextView) view.findViewById(R.id.text_login_display_name);
		mTextLoginMessage = (TextView) view.findViewById(R.id.login_text_description);
		mAccountIcon = (ImageView) view.findViewById(R.id.login_account_icon);
		mProcessingPanel = (LinearLayout) view.findViewById(R.id.login_layout_processing);
		mTextLoginUser = (EditText) view.findViewById(R.id.login_user_edittext);
		mTextLoginPassword = (EditText) view.findViewById(R.id.login_pass_edittext);
		mButtonLogin = (Button) view.findViewById(R.id.login_button_login);
		mCustomLoginMessage = (TextView) view.findViewById(R.id.login_custom_login_message);
		loginButtonDontShowAgain = (Button) view.findViewById(R.id.login_button_dont_show_again);
		mLoginDefault = (RelativeLayout) view.findViewById(R.id.login_default);
		mContainer = (FrameLayout) view.findViewById(R.id.container_web);

		// The default login layout is always made visible, whatever form is shown later.
		mLoginDefault.setVisibility(View.VISIBLE);

		// Missing arguments count as false, so the container keeps its layout parameters from the
		// XML.
		boolean dialog = getArguments() != null && getArguments().getBoolean(AUTO_DIALOG);
		if(dialog){
			RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mContainer.setLayoutParams(llp);
		}

		// The promo field and button are looked up only in promo mode; in other modes they stay
		// null.
		if(AppConfig.getInstance().usePromoCode()) {
			mTextPromoCode = (EditText) view.findViewById(R.id.text_promo_code);
			mButtonPromoCode = (Button) view.findViewById(R.id.login_button_promocode);

		}
	}

	private void initViews(View view) {
		// Every label comes from ResourceResolver keys, so texts depend on the resolver's current
		// level.
		mTextTitle.setText(ResourceResolver.getTextByLevel("text_loginfragment_title"));
		setCustomLoginMessage();

		TextView processTxt = (TextView)view.findViewById(R.id.login_text_sendData);
		processTxt.setText(ResourceResolver.getTextByLevel("text_login_process"));

		mTextLoginUser.setCompoundDrawablesWithIntrinsicBounds(ResourceResolver.getDrawableByLevel(getActivity(), "menu_login_user.png",ResourceResolver.Level.GLOBAL_PAYLOAD), null, null, null);
		mTextLoginUser.setHint(ResourceResolver.getTextByLevel("text_login_user"));
		// Listeners on both text fields keep the login button enabled only while both fields hold
		// text.
		mTextLoginUser.addTextChangedListener(new UserTextChangedListener());
		UIWrapper.setBackground(mTextLoginUser, "menu_login_textedit_bg.9.png", ResourceResolver.Level.GLOBAL_PAYLOAD);

		mTextLoginPassword.setTypeface(Typeface.DEFAULT);
		mTextLoginPassword.setCompoundDrawablesWithIntrinsicBounds(ResourceResolver.getDrawableByLevel(getActivity(), "menu_login_lock.png",ResourceResolver.Level.GLOBAL_PAYLOAD), null, null, null);
		UIWrapper.setBackground(mTextLoginPassword, "menu_login_textedit_bg.9.png", ResourceResolver.Level.GLOBAL_PAYLOAD);
		mTextLoginPassword.setHint(ResourceResolver.getTextByLevel("text_login_password"));
		// Enter in the password field submits the form, provided the user field is not empty.
		mTextLoginPassword.setOnKeyListener(new EnterKeyListener());
		mTextLoginPassword.addTextChangedListener(new PasswordTextChangedListener());

		mButtonLogin.setOnClickListener(this);
		mButtonLogin.setText(ResourceResolver.getTextByLevel("button_login"));
		UIWrapper.setBackground(mButtonLogin, "menu_login_boton_bg.9.png", ResourceResolver.Level.GLOBAL_PAYLOAD);

		if(AppConfig.getInstance().usePromoCode()) {
			mTextPromoCode.setHint(ResourceResolver.getTextByLevel("text_login_promo_code"));
			mTextPromoCode.setOnKeyListener(new EnterKeyListener());
			mTextPromoCode.addTextChangedListener(new PromoCodeTextChangedListener());
			mButtonPromoCode.setOnClickListener(this);
			// The promo button must sit above the custom message, so the message is anchored below
			// it.
			mButtonPromoCode.setHint(ResourceResolver.getTextByLevel("button_promocode_validate"));

			((RelativeLayout.LayoutParams)mCustomLoginMessage.getLayoutParams()).addRule(RelativeLayout.BELOW, mButtonPromoCode.getId());
		}

		// The option is read as a Boolean that may be null. Null means it is not configured and
		// counts as true, so only an explicit false hides the button. For example, null gives true
		// and false gives false.
		boolean showDontShowAgainButton = VisorApp.getInstance().config.getOptionValueBoolean("showAutoLoginDisableButton", ResourceResolver.Level.GLOBAL_PAYLOAD) == null
				|| VisorApp.getInstance().config.getOptionValueBoolean("showAutoLoginDisableButton", ResourceResolver.Level.GLOBAL_PAYLOAD);

		// The button appears only when the fragment runs as the auto dialog and the option allows
		// it.
		if(getArguments() != null && getArguments().getBoolean(AUTO_DIALOG, false) && showDontShowAgainButton){
			loginButtonDontShowAgain.setVisibility(View.VISIBLE);
			loginButtonDontShowAgain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((LoadingDialogFragment)getActivity().getSupportFragmentManager().findFragmentByTag("loadingDialog")).dismissAllowingStateLoss();
					// After the dialog is dismissed, -1L is saved through
					// saveLastLoginDialogShown.
					SharedPreferencesWrapper.saveLastLoginDialogShown(-1L);
				}
			});
		}

	}

	/**
	 * An empty or null configured message hides the view. Otherwise the message is parsed as HTML
	 * and its links are made clickable.
	 */
	private void setCustomLoginMessage() {
		String customMsg = AppConfig.getInstance().getCustomLoginMessage();
		if (TextUtils.isEmpty(customMsg)) {
			mCustomLoginMessage.setVisibility(View.GONE);
		}
		else {
			mCustomLoginMessage.setMovementMethod(LinkMovementMethod.getInstance());
			// Each URLSpan from the parsed HTML is replaced by a CustomURLSpan, so tapping a link
			// opens WebActivity instead of the default link handler.
			mCustomLoginMessage.setText(RichTextUtils.replaceAll(Html.fromHtml(customMsg), URLSpan.class,
					new URLSpanConverter(getActivity())));
		}
	}

	/**
	 * Logging out of a promo session clears the form, puts the promo code back and logs in again.
	 * The result is a PromoCodeProfile with an empty user and password but the same code. The cast
	 * assumes onClick has already checked the profile type.
	 */
	private void logoutPromoCode(LoginManager loginManager) {
		PromoCodeProfile profile = (PromoCodeProfile)loginManager.getCurrentLogin().getProfileData();
		String promoCode = profile.getPromoCode();
		clearForm();
		mTextPromoCode.setText(promoCode);
		loginPromoCode();
	}

	private void logoutNormal(LoginManager loginManager) {
		// The manager reports the result through update, normally with LOGOUT_SUCCESS.
		loginManager.logout(this);
	}

	@Override
	public void onClick(View v) {

		switch(v.getId()) {

			case R.id.login_button_login:
				// The tag tells what the button currently means. Any value other than LOGIN,
				// including a null tag, is treated as a logout.
				TypeLoginForm type = (TypeLoginForm)mButtonLogin.getTag();
				if(type == TypeLoginForm.LOGIN) {
					if(AppConfig.getInstance().usePromoCode())
						loginPromoCode();
					else
						loginAction();
				} else { //LOGOUT
					LoginManager loginManager = LoginManager.getInstance();
					// A promo profile with a non-empty code keeps its code through
					// logoutPromoCode. A promo profile with an empty code, or any other profile,
					// does a plain logout.
					if(loginManager.getCurrentLogin().getProfileData() instanceof PromoCodeProfile) {
						PromoCodeProfile profile = (PromoCodeProfile)loginManager.getCurrentLogin().getProfileData();
						if(!TextUtils.isEmpty(profile.getPromoCode())) {
							logoutPromoCode(loginManager);
						} else {
							logoutNormal(loginManager);
						}
					} else {
						logoutNormal(loginManager);
					}
				}
				break;
			case R.id.login_button_promocode:
				// A locked code is unlocked for editing and the button goes back to validating; in
				// every other state the code is submitted.
				if(mButtonPromoCode.getTag() == PromoButtonState.CHANGE) {
					mTextPromoCode.setEnabled(true);
					mButtonPromoCode.setTag(PromoButtonState.VALIDATE);
					mButtonPromoCode.setText(ResourceResolver.getTextByLevel("button_promocode_validate"));
				} else {
					loginPromoCode();
				}
				break;
		}
	}

	/**
	 * Login action when editText is an user and password
	 */
	private void loginAction() {

		//Hide softkeyboard
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when some view in the activity holds focus, since the window
		// token is taken from that view.
		View focus = getActivity().getCurrentFocus();

		if (focus != null)
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);

		LoginManager loginManager = LoginManager.getInstance();

		// The progress form is shown before the request starts, so the inputs are disabled and the
		// login button is hidden while it runs.
		showLoginForm(TypeLoginForm.INPROCESS, loginManager);
		ProfileData profile = new UserPasswordProfile(mTextLoginUser.getText().toString(), mTextLoginPassword.getText().toString());
		loginManager.login(profile, this);
	}

	/**
	 * Login action when is promo code
	 */
	private void loginPromoCode() {

		LoginManager loginManager = LoginManager.getInstance();
		showLoginForm(TypeLoginForm.INPROCESS, loginManager);
		//Hide softkeyboard
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getActivity().getCurrentFocus();
		if (focus != null)
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		// The promo profile carries the user, password and code as currently typed, so any of them
		// may be empty.
		ProfileData profile = new PromoCodeProfile(mTextLoginUser.getText().toString(), mTextLoginPassword.getText().toString(), mTextPromoCode.getText().toString());
		loginManager.login(profile, this);
	}

	/**
	 * The method is synchronized on the fragment. LOGOUT_PROMO, and any type without a branch
	 * here, leave the form unchanged. LOGOUT reads the current Login before redrawing, so the
	 * manager must hold one at that point.
	 */
	private synchronized void showLoginForm(TypeLoginForm type, LoginManager loginMng) {
		if(type == TypeLoginForm.LOGIN) {	
			showLogInForm();
		} else if(type == TypeLoginForm.LOGOUT) {
			Login login = loginMng.getCurrentLogin();
			updateAccountDescription(login.getProfileData(), login.getMessage());
			showLogOutForm();
		} else if(type == TypeLoginForm.INPROCESS) {
			showInProgressForm();
		}
	}

	/**
	 * Restores the editable credentials form, and in promo mode also the promo row with its button
	 * reset to VALIDATE.
	 */
	private void showLogInForm() {

		mTextTitle.setText(ResourceResolver.getTextByLevel("text_loginfragment_title"));
		mTextLoginPassword.setVisibility(View.VISIBLE);
		if(mTextPromoCode != null) {
			((RelativeLayout.LayoutParams)mTextPromoCode.getLayoutParams()).addRule(RelativeLayout.BELOW, mButtonLogin.getId());
			mTextPromoCode.setVisibility(View.VISIBLE);
			mTextPromoCode.setEnabled(true);
			mButtonPromoCode.setTag(PromoButtonState.VALIDATE);
			mButtonPromoCode.setVisibility(View.VISIBLE);
			mButtonPromoCode.setText(ResourceResolver.getTextByLevel("button_promocode_validate"));
			// The promo button is enabled only while the promo field holds text, just as its text
			// watcher does.
			setEnabledButton(!isEmptyEditText(mTextPromoCode), mButtonPromoCode);
		}

		mButtonLogin.setText(ResourceResolver.getTextByLevel("button_login"));
		mButtonLogin.setVisibility(View.VISIBLE);
		mCustomLoginMessage.setVisibility(View.VISIBLE);
		mButtonLogin.setTag(TypeLoginForm.LOGIN);
		((RelativeLayout.LayoutParams)mButtonLogin.getLayoutParams()).addRule(RelativeLayout.BELOW, mTextLoginPassword.getId());
		mAccountDescription.setVisibility(View.GONE);
		mTextLoginMessage.setVisibility(View.GONE);
		mProcessingPanel.setVisibility(View.GONE);
		mTextLoginUser.setEnabled(true);
		mTextLoginPassword.setEnabled(true);
		// The login button starts enabled only when both the user and password fields are
		// non-empty. The user and password text watchers keep this rule as the user types.
		setEnabledButton(!(isEmptyEditText(mTextLoginUser) || isEmptyEditText(mTextLoginPassword)), mButtonLogin);
	}

	private boolean isEmptyEditText(EditText target) {
		// A field with zero characters is empty; whitespace counts as content.
		return target.getText().length() <= 0;
	}

	private void showLogOutFromPromo() {

		((RelativeLayout.LayoutParams)mTextPromoCode.getLayoutParams()).addRule(RelativeLayout.BELOW, mButtonLogin.getId());

		if(!isEmptyEditText(mTextPromoCode)) {
			mTextPromoCode.setEnabled(false);
			mButtonPromoCode.setTag(PromoButtonState.CHANGE);
			mButtonPromoCode.setText(ResourceResolver.getTextByLevel("button_promocode_change"));
		} else {
			mButtonPromoCode.setText(ResourceResolver.getTextByLevel("button_promocode_validate"));
			mButtonPromoCode.setTag(PromoButtonState.VALIDATE);
			mTextPromoCode.setEnabled(true);
		}
		setEnabledButton(true, mButtonPromoCode);
		mTextLoginUser.setEnabled(true);
		mTextLoginPassword.setEnabled(true);
		mTextLoginPassword.setVisibility(View.VISIBLE);
		mButtonLogin.setTag(TypeLoginForm.LOGIN);
		setEnabledButton(true, mButtonLogin);
		mButtonLogin.setVisibility(View.VISIBLE);
		mCustomLoginMessage.setVisibility(View.VISIBLE);
		mTextLoginMessage.setVisibility(View.VISIBLE);

		if(mProcessingPanel.getVisibility() == View.VISIBLE) {
			mProcessingPanel.setVisibility(View.GONE);
		}
	}

	private void showLogOutForm() {

		// The user field is locked first; the promo branch below may unlock it again.
		mTextLoginUser.setEnabled(false);

		if(mTextPromoCode != null) {

			((RelativeLayout.LayoutParams)mTextPromoCode.getLayoutParams()).addRule(RelativeLayout.BELOW, mButtonLogin.getId());

			// A non-empty promo code is locked and its button offers CHANGE; an empty one stays
			// editable with VALIDATE.
			if(!isEmptyEditText(mTextPromoCode)) {
				mTextPromoCode.setEnabled(false);
				mButtonPromoCode.setTag(PromoButtonState.CHANGE);
				mButtonPromoCode.setText(ResourceResolver.getTextByLevel("button_promocode_change"));
			} else {
				mButtonPromoCode.setText(ResourceResolver.getTextByLevel("button_promocode_validate"));
				mButtonPromoCode.setTag(PromoButtonState.VALIDATE);
				mTextPromoCode.setEnabled(true);
			}

			// With no promo code, the password is hidden and the main button becomes a logout.
			// With a code, the form keeps the login action, so the user can add credentials on top
			// of the code.
			if(mTextPromoCode.getText().length() == 0) {
				mTextLoginPassword.setVisibility(View.GONE);
				mButtonLogin.setText(ResourceResolver.getTextByLevel("button_login_close"));
				mButtonLogin.setTag(TypeLoginForm.LOGOUT);
			} else {
				mTextLoginPassword.setVisibility(View.VISIBLE);
				mTextLoginPassword.setEnabled(true);
				mTextLoginUser.setEnabled(true);
				mButtonLogin.setText(ResourceResolver.getTextByLevel("button_login"));
				mButtonLogin.setTag(TypeLoginForm.LOGIN);
				((RelativeLayout.LayoutParams)mTextLoginMessage.getLayoutParams()).addRule(RelativeLayout.BELOW, mTextLoginPassword.getId());
			}
		} else {
			// Outside promo mode, the logged-in form shows only the locked user field, the message
			// and a close button tagged LOGOUT.
			mTextLoginPassword.setVisibility(View.GONE);
			mButtonLogin.setText(ResourceResolver.getTextByLevel("button_login_close"));
			mButtonLogin.setTag(TypeLoginForm.LOGOUT);
			((RelativeLayout.LayoutParams)mTextLoginMessage.getLayoutParams()).addRule(RelativeLayout.BELOW, mTextLoginUser.getId());
		}
		setEnabledButton(true, mButtonLogin);
		((RelativeLayout.LayoutParams)mButtonLogin.getLayoutParams()).addRule(RelativeLayout.BELOW, mTextLoginMessage.getId());
		mButtonLogin.setVisibility(View.VISIBLE);
		mCustomLoginMessage.setVisibility(View.VISIBLE);
		mTextLoginMessage.setVisibility(View.VISIBLE);

		// Hides the progress panel only if it is showing, since this form usually follows an
		// in-progress state.
		if(mProcessingPanel.getVisibility() == View.VISIBLE) {
			mProcessingPanel.setVisibility(View.GONE);
		}
	}

	private void showInProgressForm() {

		// Locks the inputs and swaps the login button and messages for the progress panel; the
		// promo field moves under the panel and is locked.
		mTextLoginUser.setEnabled(false); 
		mTextLoginPassword.setEnabled(false);
		mButtonLogin.setVisibility(View.GONE);
		mCustomLoginMessage.setVisibility(View.GONE);
		mProcessingPanel.setVisibility(View.VISIBLE);
		mTextLoginMessage.setVisibility(View.GONE);
		if(mTextPromoCode != null) {
			((RelativeLayout.LayoutParams)mTextPromoCode.getLayoutParams()).addRule(RelativeLayout.BELOW, mProcessingPanel.getId());
			mTextPromoCode.setEnabled(false);
		}
	}


	/**
	 * Empties the user and password fields, and the promo field only when it exists.
	 */
	private void clearForm(){
		mTextLoginUser.setText("");
		mTextLoginPassword.setText("");
		if(mTextPromoCode != null)
			mTextPromoCode.setText("");
	}

	/**
	 * Update user form with the new profile data
	 * @param profileData new profile data
	 * @param message new message 
	 */
	private void updateAccountDescription(ProfileData profileData, String message) {

		// The result code of the current Login decides what the user field shows. OK shows the
		// user name. OKPROMO blanks the stored and typed credentials and restores the default
		// title. OKALL shows the promo-code label and code.
		String title = ResourceResolver.getTextByLevel("text_loginfragment_title_logged");
		mTextTitle.setText(title);
		if(profileData instanceof UserPasswordProfile) {
			Login login = LoginManager.getInstance().getCurrentLogin();
			if(login.getCode().equalsIgnoreCase("OK")) {
				mTextLoginUser.setText(((UserPasswordProfile)profileData).getUser());
			} else if(login.getCode().equalsIgnoreCase("OKPROMO")) {
				// Under OKPROMO the login's profile is cast to PromoCodeProfile, and its user and
				// password are reset to empty strings.
				PromoCodeProfile profile = (PromoCodeProfile)login.getProfileData();
				profile.setPassword("");
				profile.setUser("");
				mTextLoginUser.setText("");
				mTextLoginPassword.setText("");
				mTextTitle.setText(ResourceResolver.getTextByLevel("text_loginfragment_title"));
			} else if(login.getCode().equalsIgnoreCase("OKALL")) {
				mTextLoginUser.setText(((UserPasswordProfile)profileData).getUser());
				// The user field ends up showing this label plus the code, for example the label,
				// a space and the code, replacing the user name set on the line before.
				String text = ResourceResolver.getTextByLevel("text_login_logged_promocode") + " " + ((PromoCodeProfile)profileData).getPromoCode();
				mTextLoginUser.setText(text);
			}
			// In every branch where the profile is a UserPasswordProfile, the user field is left
			// locked.
			mTextLoginUser.setEnabled(false);
		}

		// A null or empty message leaves the previous message text in place.
		if(!TextUtils.isEmpty(message))
			mTextLoginMessage.setText(message);	
	}

	@Override
	public void update(Observable observable, Object data) {

		// While mObserving is still true, the fragment registers with the manager again.
		// onDestroyView clears the flag under the same lock, so a notification that arrives after
		// the view is destroyed does not register it again.
		final LoginManager loginManager = LoginManager.getInstance();
		synchronized (loginManager) {
			if(mObserving)
				loginManager.addObserver(this);
		}
		// Notifications for a fragment that is not attached are ignored, since getActivity would
		// have no activity to post to.
		if(isAdded()) {

			// The notification data is expected to be an Integer status code from LoginManager;
			// codes without a case here are ignored.
			final Integer value = (Integer)data;
			switch(value) {
				case LoginManager.LOGIN_SUCCESS:
					// Each branch posts its view changes through runOnUiThread, so they run on the
					// UI thread whatever thread sent the notification.
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showLoginForm(TypeLoginForm.LOGOUT, loginManager);
							Login login = loginManager.getCurrentLogin();
							String message = login.getMessage();

							if(message != null && !message.isEmpty()) {
								String title = ResourceResolver.getTextByLevel("text_loginfragment_title");
								// Turns each literal backslash-n pair into a line break, so the
								// server text "A\\nB" is shown as two lines, A and B.
								String mString = message.replace("\\n", "\n");
								if (getContext() != null) {
									// The alert is skipped when the fragment has no context by the
									// time the runnable runs.
									UIUtils.showAlertDialog(getContext(), title, mString);
								}
							}
						}
					});
					break;

				case LoginManager.LOGOUT_SUCCESS:
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// After logout the fields are cleared before the login form is
							// rebuilt, so the button-enabling checks see empty fields and leave
							// the login button disabled.
							clearForm();
							showLoginForm(TypeLoginForm.LOGIN, loginManager);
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

							if(message != null && !message.isEmpty()) {
								// Login errors use a warning title; the alert is shown only when
								// the server sent a message.
								String title = ResourceResolver.getTextByLevel("text_dialog_billing_warning");
								String mString = message.replace("\\n", "\n");
								if (getContext() != null) {
									UIUtils.showAlertDialog(getContext(), title, mString);
								}
							}
						}
					});
					break;

				case LoginManager.HTTP_ERROR:
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showLoginForm(TypeLoginForm.LOGIN, loginManager);
							String title = ResourceResolver.getTextByLevel("text_loginfragment_title");
							// HTTP failures show a fixed message from the resources, not one from
							// the Login object.
							String message = ResourceResolver.getTextByLevel("literal_login_error_http");

							if (getContext() != null) {
								UIUtils.showAlertDialog(getContext(), title, message);
							}
						}
					});
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onPause(){
		// Leaving the screen drops focus and hides the keyboard, so it does not stay open over the
		// next screen.
		super.onPause();
		//Hide softkeyboard
		clearFocusAndHideKeyboard();
	}

	public void clearFocusAndHideKeyboard(){
		//Hide softkeyboard
		mTextLoginUser.clearFocus();
		mTextLoginPassword.clearFocus();
		// The window token comes from the user field; hiding the keyboard works only while that
		// view is attached to a window.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mTextLoginUser.getWindowToken(), 0);
	}

	@Override
	public void onDestroyView() {
		// Clearing the flag and unregistering under the manager's lock stops update from
		// registering this fragment again afterward.
		super.onDestroyView();
		LoginManager loginManager = LoginManager.getInstance();
		synchronized (loginManager) {
			mObserving = false;
			loginManager.deleteObserver(this);
		}
	}

	/**
	 * Enabled state and look change together: a disabled button gets the grayscale filter, and an
	 * enabled one has any filter removed.
	 */
	private void setEnabledButton(boolean enable, Button target){
		if(enable) {
			target.setEnabled(true);
			target.getBackground().setColorFilter(null);
		} else {
			target.setEnabled(false);
			target.getBackground().setColorFilter(mGrayscaleFilter);
		}

	}

	/**
	 * Attached to the password and promo fields, yet it checks the user field. Enter submits only
	 * when a user name is typed, and the submit path depends on promo mode. Any other key falls
	 * through unhandled.
	 */
	private class EnterKeyListener implements View.OnKeyListener {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean handled = false;
			if (!isEmptyEditText(mTextLoginUser)) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if(AppConfig.getInstance().usePromoCode()) {
						loginPromoCode();
					}
					else {
						loginAction();
					}
					handled = true;
				}
			}
			return handled;
		}
	}

	/**
	 * Any change to the user text recomputes the login button state from both fields.
	 */
	private class UserTextChangedListener implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			setEnabledButton(!(isEmptyEditText(mTextLoginUser) || isEmptyEditText(mTextLoginPassword)), mButtonLogin);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * Same check as the user watcher, so editing either field can enable or disable the login
	 * button.
	 */
	private class PasswordTextChangedListener implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			setEnabledButton(!(isEmptyEditText(mTextLoginUser) || isEmptyEditText(mTextLoginPassword)), mButtonLogin);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	private class PromoCodeTextChangedListener implements TextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The promo button is enabled exactly while the promo field is not empty.
			boolean enable = (s.length() > 0);
			setEnabledButton(enable, mButtonPromoCode);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * Holds the activity through a WeakReference, so the spans do not keep it alive once it is
	 * gone.
	 */
	static class URLSpanConverter implements RichTextUtils.SpanConverter<URLSpan, CustomURLSpan> {
		private WeakReference<FragmentActivity> mWeakRefActivity;
		public URLSpanConverter(FragmentActivity activity) {
			mWeakRefActivity = new WeakReference<FragmentActivity>(activity);
		}
		@Override
		public CustomURLSpan convert(URLSpan span) {
			// Each converted span keeps the original URL and the activity as it is at conversion
			// time.
			return new CustomURLSpan(span.getURL(), mWeakRefActivity.get());
		}
	}

	/**
	 * When tapped, the span opens its URL in WebActivity instead of the default link handling.
	 */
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
			// If the activity has already been collected, the tap does nothing. Otherwise the URL
			// is passed under "uri_web" with "autoscale" set to true.
			FragmentActivity activity = mWeakRefActivity.get();
			if(activity != null) {
				Intent intent = new Intent(activity, WebActivity.class).putExtra("uri_web", getURL())
						.putExtra("autoscale", true);
				activity.startActivity(intent);
			}
		}
	}
}
