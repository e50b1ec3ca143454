/*
 * Shows a purchase dialog with up to two tabs, a login tab and a buy tab, whose contents are built
 * by other fragment classes. newInstance stores the catalogue, the callback and the dialog in
 * static fields, and it returns null when neither tab applies, so callers must check the result.
 * onCreateView builds the tabs, preselects the buy tab when both tabs exist, hides the tab strip
 * when only one exists, and sizes the window to configured dimensions capped by the screen. The
 * static onSelectedItem passes a selection to the callback and closes the current dialog.
 */
package com.galdaro.visor.billing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTabHost;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.galdaro.R;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.fragments.CustomLoginFragment;
import com.galdaro.visor.fragments.LoadingDialogFragment;
import com.galdaro.visor.fragments.LoginFragment;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.utils.DeviceUtils;
import com.galdaro.visor.utils.ViewCompat;

public class DialogBillingFragment  extends LoadingDialogFragment {
	private Activity mActivity;
	
	/**
	 * These fields are static, so each dialog created by newInstance replaces the catalogue, the
	 * callback and the current dialog for every reader, including the static onSelectedItem.
	 */
	public  static BillingItems mBillingItems;
	private static DialogBillingFragmentCallback 	mCallback;
	private static DialogFragment					mCurrentDialog;
	
	/**
	 * Both backgrounds are loaded per publication type in newInstance, and the tab-change listener
	 * swaps between them.
	 */
	private Drawable TAB_SELECTED_BACKGROUND;
	private Drawable TAB_BACKGROUND;
	
	public interface DialogBillingFragmentCallback{
		public void onSelectedItem(String sku, String originalId);
	}


	public static DialogBillingFragment newInstance(Activity context, BillingItems billingItems, DialogBillingFragmentCallback callback) {
		DialogBillingFragment frag = null;
		
		// With neither a login tab nor any item to buy, no dialog is created and the method
		// returns null.
		if(isThereLoginTab(billingItems) || isThereBillingTab(billingItems)){
    		mBillingItems = billingItems;
    		mCallback = callback;
    		frag = new DialogBillingFragment();
    		mCurrentDialog = frag;
	
    		frag.mActivity = context;

			// Recuperamos los backgrounds
			frag.TAB_SELECTED_BACKGROUND = ResourceResolver.getDrawableByLevel(
					context,
					"compras_tab_selected.png", 	
					ResourceResolver.Level.PUBLICATION_TYPE
					);
			frag.TAB_BACKGROUND = ResourceResolver.getDrawableByLevel(
					context,
					"compras_tab_unselected.png", 	
					ResourceResolver.Level.PUBLICATION_TYPE
					);
    	}
    	return frag;
	}

	public DialogBillingFragment(){
		// A missing option counts as true, so the title is shown unless
		// "MostrarTituloVentanaCompras" is explicitly false.
		Boolean tituloVentana = VisorApp.getInstance().config.getOptionValueBoolean("MostrarTituloVentanaCompras", ResourceResolver.Level.GLOBAL_PAYLOAD);
		if(tituloVentana == null || tituloVentana){
			this.setShowTitle(true);
		}else{
			this.setShowTitle(false);
		} 
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final FragmentTabHost tabHost = (FragmentTabHost)inflater.inflate(R.layout.dialog_billing, container, false);

		// setup must run before any tab is added, and it binds the tab content to the child
		// fragment manager inside realtabcontent.
		tabHost.setup(mActivity, getChildFragmentManager(), R.id.realtabcontent);
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Every tab is repainted so that only the current one has the selected background,
				// and the soft keyboard is hidden if a view in the dialog holds focus, which
				// closes it when switching away from the login form.
				View currentTab = tabHost.getCurrentTabView();
				
				for(int i = 0 ; i < tabHost.getTabWidget().getTabCount() ; i++){
					View tab = tabHost.getTabWidget().getChildTabViewAt(i);
					
					if(tab == currentTab){
						ViewCompat.setBackground(tab, TAB_SELECTED_BACKGROUND);
					}else{
						ViewCompat.setBackground(tab, TAB_BACKGROUND);
					}
					
					View currentFocus = getDialog().getWindow().getCurrentFocus();
					if(currentFocus != null){// Ocultamos el teclado en caso de que estuviera visible
						InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
							      Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
					}
				}
			}
		});

		getDialog().setCanceledOnTouchOutside(true);
		
		// The login tab uses CustomLoginFragment when the global "customLogin" option is set, and
		// LoginFragment otherwise.
		if(isThereLoginTab(mBillingItems)){
			String nameTab = ResourceResolver.getTextByLevel("text_dialog_billing_login");	
			final TabHost.TabSpec tabLogin = tabHost.newTabSpec("login").setIndicator(nameTab);
			tabHost.addTab(
					tabLogin, 
					(AppConfig.getInstance().getOptionValueBoolean("customLogin", ResourceResolver.Level.GLOBAL_PAYLOAD)) ?
							CustomLoginFragment.class
						:
						LoginFragment.class,
					null
					);
		}
		
		if(isThereBillingTab(mBillingItems)){
			String nameTab = ResourceResolver.getTextByLevel("text_dialog_billing_buy");	
			final TabHost.TabSpec tabColocarTextoComprar = tabHost.newTabSpec("compra").setIndicator(nameTab);;
			tabHost.addTab(
					tabColocarTextoComprar, 
					BillingListTab.class, 
					null
					);
		}

		// With both tabs, the buy tab (index 1, added second) is preselected; with a single tab,
		// that tab is index 0.
		int tabCount = tabHost.getTabWidget().getTabCount();
		if(tabCount == 2){
			tabHost.setCurrentTab(1);
		}else{
			tabHost.setCurrentTab(0);
		}
		
		//Aumentando tamaño de las fuentes en los titulos de las pestañas.
		RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
	            ViewGroup.LayoutParams.WRAP_CONTENT,
	            ViewGroup.LayoutParams.WRAP_CONTENT);
	    rllp.addRule(RelativeLayout.CENTER_IN_PARENT);
	    
		for(int i=0;i< tabHost.getTabWidget().getChildCount();i++) {
			
			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			
			// setTextSize with a single argument uses scaled pixels, so the titles become 23sp.
			tv.setTextSize(23);
		}
		
		//Si el tab host solo tiene un tab ocultamos el encabezado
		if(tabCount == 1){
			tabHost.getTabWidget().setVisibility(View.GONE);
		}
		
		getDialog().setTitle(ResourceResolver.getTextByLevel("text_dialog_billing_title"));
		
		// The title bar height is the top of the content view minus the status bar height, which
		// is read from the top of the visible display frame; it is later subtracted from the
		// screen height.
		Rect rectgle= new Rect();
		Window window= mActivity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		int StatusBarHeight= rectgle.top;
		int TitleBarHeight= window.findViewById(Window.ID_ANDROID_CONTENT).getTop() - StatusBarHeight;
		
		int height = 0;
		// The height is the configured dimension, taller when promo codes are in use, capped at
		// the screen height minus the title bar, and the width is capped at the screen width. For
		// example, a 600px dimension on a 500px screen with a 50px title bar gives 450.
		if(AppConfig.getInstance().usePromoCode()){
			height = (int) Math.min(getResources().getDimension(R.dimen.billing_dialog_height_promocode), DeviceUtils.getScreenHeight() - TitleBarHeight);
		}else{
			height = (int) Math.min(getResources().getDimension(R.dimen.billing_dialog_height), DeviceUtils.getScreenHeight() - TitleBarHeight);
		}
		int width = (int) Math.min(getResources().getDimension(R.dimen.billing_dialog_width), DeviceUtils.getScreenWidth());
		getDialog().getWindow().setLayout(width, height);
		
		return tabHost;
	}
	
	public static void onSelectedItem(String sku, String originalId){
		// The call is forwarded only when a callback is registered, and the dialog stored by the
		// last newInstance is then closed.
		if(mCallback != null){
			mCallback.onSelectedItem(sku, originalId);
			mCurrentDialog.dismiss();
		}
	}

	private static boolean isThereLoginTab(BillingItems billingItems){
		boolean ret = false;
		
		// Sin billingItems tambien se muestra el login
		boolean existsLoggedInfo = billingItems == null || !TextUtils.isEmpty(billingItems.getPublication().getProductid());
		String url = AppConfig.getInstance().getURLService("entitlementsService");
		boolean existsURLEntitlements = !TextUtils.isEmpty(url);
		
		ret = existsLoggedInfo && existsURLEntitlements;
			
		return ret;
	}
	
	private static boolean isThereBillingTab(BillingItems billingItems){
		boolean ret = false;

		// The buy tab appears only when the catalogue has at least one countable item, and a null
		// catalogue counts as zero items.
		int itemCount = billingItems != null ? billingItems.getItemCount() : 0;
		if(itemCount > 0){
			ret = true;
		}
		
		return ret;
	}
}
