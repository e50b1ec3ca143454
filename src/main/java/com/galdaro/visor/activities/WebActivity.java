package com.galdaro.visor.activities;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.WindowManager;

import com.galdaro.R;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.fragments.WebLinkFragment;
import com.galdaro.visor.fragments.WebVideoFragment;
import com.galdaro.visor.mas.VisorMASHelper;
import com.galdaro.visor.metric.xml.PubCtx;
import com.galdaro.visor.utils.ActivityCompat;
import com.galdaro.visor.utils.LogUtils;
import com.galdaro.visor.views.pdfview.ExternalPDFFragment;
import com.galdaro.visor.xml.objects.Article;

/**
 * Actividad que muestra una url directa o un path local a una web ya existente.<br/>
 * Muchas de las operaciones corresponden a {@link WebLinkFragment} que es la clase que
 * se encarga del WebView y las operaciones realizadas en las carga de este.
 */
public class WebActivity extends MetricFragmentActivity {
	private static final String LOG_TAG = WebActivity.class.getSimpleName();

	/**
	 * Url o path de un html local.
	 */
	public static final String URI_WEB 			= "uri_web";
	/**
	 * Nombre del Link que queremos abrir
	 */
	public static final String URI_NAME 			= "uri_name";

	/**
	 * Id del puntero del arteLink.
	 */
	public static final String ID_ARTLINK 		= "id_artlink";

	/**
	 * Puntero de artículo terminado. ES UN ARRAY
	 */
	public static final String ARTICLES 			= "artlink";

	public static final String AUTOSCALE = "autoscale";

	public static final String PAGE_ITEM_ID = "pageItemId";

	/**
	 * Booleano que indica si este acceso lo hemos realizado desde un widget de tipo arteLink.
	 */
	public static final String FROM_ARTLINK = "fromartLink";

	/**
	 * Booleano que indica si este acceso lo hemos realizado desde un widget de tipo webLik.
	 */
	public static final String FROM_WEBLINK ="fromwebLink";

	/**
	 * Booleano que indica si este acceso lo hemos realizdo desde un botón de cabecera perosnalizado.
	 */
	public static final String FROM_CUSTOM_BUTTON ="fromcustombutton";

	/**
	 * Booleano que indica si este acceso lo hemos realizado desde un widget html.
	 */
	public static final String FROM_HTMWIDGET ="fromHtmwidget";
	
	
	WebLinkFragment.From from;
	
	private String mUri = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Restauramos el contexto de flujo si venimos de un estado guardado
		if (savedInstanceState != null) { 
			// Restored before super.onCreate so the fragments recreated there find the flow
			// context.
			VisorApp.getManager().restoreFlowContext(savedInstanceState);
		}

		from = WebLinkFragment.From.OTHER;

		// When several origin flags are set, weblink wins over artlink, and artlink over HTML
		// widget.
		if(getIntent().getBooleanExtra(FROM_WEBLINK, false)) {
			from = WebLinkFragment.From.FROM_WEBLINK;
		} 
		else if(getIntent().getBooleanExtra(FROM_ARTLINK, false)) {
			from = WebLinkFragment.From.FROM_ARTLINK;
		}
		else if(getIntent().getBooleanExtra(FROM_HTMWIDGET, false)) {
			from = WebLinkFragment.From.FROM_HTMWIDGET;
		}

		// Only weblink, artlink and HTML widget origins hide the status bar. Custom buttons and
		// other origins keep it.
		if(from != WebLinkFragment.From.OTHER) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN
					);
		};
		
		super.onCreate(savedInstanceState);

		ActivityCompat.overridePendingTransition(this, R.anim.activity_in_up, R.anim.hold);

		setContentView(R.layout.activity_weblink);

		if (getIntent().getStringExtra(URI_WEB) != null) {

			mUri = getIntent().getStringExtra(URI_WEB);
			FragmentManager fragManager = getSupportFragmentManager();

			if (savedInstanceState == null) {
				Fragment fg = null;

				// HTML widgets always use the video fragment, whatever the URI. The ".pdf" test is
				// case-sensitive.
				if(from == WebLinkFragment.From.FROM_HTMWIDGET) {
					WebVideoFragment webfg = new WebVideoFragment();
					webfg.mUri = mUri;
					
					fg = webfg;
				}
				else if (mUri.endsWith(".pdf")) {
					fg = new ExternalPDFFragment();
					Bundle args = new Bundle();
					args.putString(ExternalPDFFragment.URI_TAG, mUri);
					fg.setArguments(args);
				} else {
					fg = new WebLinkFragment(true, mUri, from);

					Bundle extras = getIntent().getExtras();
					// AUTOSCALE defaults to false and reaches only the web fragment.
					if(extras != null) {
						Bundle args = new Bundle();
						args.putBoolean(AUTOSCALE, extras.getBoolean(AUTOSCALE, false));

						fg.setArguments(args);
					}
				}

				// Every fragment type shares the "WebLinkFragment" tag. Restoration and
				// onBackPressed look it up by that tag.
				fragManager.beginTransaction()
				.add(R.id.activity_weblink_container, fg, "WebLinkFragment")
				.commit();
			} else {
				Fragment fg = fragManager.findFragmentByTag("WebLinkFragment");
				getSupportFragmentManager().beginTransaction().attach(fg).commit();
			}
		} else {
			LogUtils.wtf(LOG_TAG, new Exception("No se ha recibido ninguna url o path para cargar en el webView"));
		}
	}

	@Override
	protected void onStart() {

		// metric!
		if(getIntent().getBooleanExtra(FROM_ARTLINK, false) || getIntent().getBooleanExtra(FROM_WEBLINK, false)) {

			PubCtx pubCtx = VisorApp.getContext().getPubCtx();
			VisorApp.getContext().getIssueCtx();

			// Articles
			Parcelable[] artParcelable = getIntent().getParcelableArrayExtra(ARTICLES);
			// Callers setting FROM_ARTLINK or FROM_WEBLINK must also pass the ARTICLES array.
			Article art[] = new Article[artParcelable.length];
			System.arraycopy(artParcelable, 0, art, 0, artParcelable.length);

			// Stays -1 when PAGE_ITEM_ID is missing or not numeric, since parseInt(null) also
			// throws NumberFormatException.
			int pageItemId = -1;

			try {
				String pageId = getIntent().getStringExtra(PAGE_ITEM_ID);
				pageItemId = Integer.parseInt(pageId);
			} catch(NumberFormatException e) {
				// Nothing to do here
			}

			// Follows the resolved origin, so a weblink that also carries the artlink flag is
			// reported as a weblink.
			if(from == WebLinkFragment.From.FROM_ARTLINK) {
				VisorMASHelper.startArtLink(pubCtx, pageItemId, art);
			}
			else {
				VisorMASHelper.startWebLink(pubCtx, pageItemId, art, mUri);
			}
		}

		else if(getIntent().getBooleanExtra(FROM_CUSTOM_BUTTON, false)) {
			String buttonName = getIntent().getStringExtra(URI_NAME);
			String buttonUrl = getIntent().getStringExtra(URI_WEB);

			VisorMASHelper.startCustomButton(buttonName, buttonUrl);
		}

		super.onStart();
	}

	@Override
	protected void onStop() {
		// Called on every stop, whatever the origin.
		VisorMASHelper.sendCustomButton();

		if(from == WebLinkFragment.From.FROM_ARTLINK) {
			VisorMASHelper.sendArtLink();
		}
		else if(from == WebLinkFragment.From.FROM_WEBLINK) {
			VisorMASHelper.sendWebLink();
		}

		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		VisorApp.getManager().saveFlowContext(outState);
	}

	@Override 
	public void onBackPressed() {
		Fragment fg = getSupportFragmentManager().findFragmentByTag("WebLinkFragment");

		// The video fragment gets the first chance to consume Back before the activity closes.
		if(fg instanceof WebVideoFragment && ((WebVideoFragment) fg).onBackPressed()) {
			return;
		}

		super.onBackPressed();
	}

}
