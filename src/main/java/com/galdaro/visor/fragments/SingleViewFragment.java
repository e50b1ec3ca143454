package com.galdaro.visor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.galdaro.R;
import com.galdaro.visor.activities.MetricFragmentActivity;
import com.galdaro.visor.adapters.WeeklyAdapter;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.banners.BannersManager;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.flowmanager.IFlowManager;
import com.galdaro.visor.flowmanager.addonsmanager.DummyTypeListWrapper;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.utils.CollectionUtils;
import com.galdaro.visor.utils.NetworkUtils;
import com.galdaro.visor.utils.VersionUtils;
import com.galdaro.visor.utils.ViewCompat;
import com.galdaro.visor.views.MessageBar;
import com.galdaro.visor.views.ZoomOutPageTransformer;
import com.galdaro.visor.views.adapters.AddonsViewAdapter;
import com.galdaro.visor.views.adapters.SingleViewAdapter;
import com.galdaro.visor.views.adapters.VerticalAddonsViewAdapter;
import com.galdaro.visor.views.verticalviewpager.CircleIndicatorProxy;
import com.galdaro.visor.views.verticalviewpager.VerticalViewPager;
import com.galdaro.visor.wrappers.UIWrapper;
import com.galdaro.visor.xml.objects.DummyType;
import com.galdaro.visor.xml.objects.Publication;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Este fragmento gestiona el comportamiento de la vista de publicaciones
 * completas, permitiendo desplazarse horizontalmente entre ellas.
 * 
 * Actualmente destaca la gestion de los botones de avance, retroceso y los
 * suplementos asociados a cada publicacion.
 */
public abstract class SingleViewFragment extends Fragment implements
		View.OnClickListener, Observer {

	public final static String TAG = "SingleViewFragment";

	/**
	 * Static flag shared by all instances. When true, page changes also move
	 * edicionesAnterioresViewPager, and loadNext also updates mWeeklyAdapter.
	 */
	public static boolean isWeekly = false;
	private final static String CURRENT_VIEWPAGER_INDEX = "viewpager_idx";
	private final static String CURRENT_ADDONSPAGER_INDEX = "addonpager_idx";
	private static final String LAYOUT_ID = "layout_id";
	protected static final int ANIMATIONS_DURATION = 350;

	private BannersManager bannerMngr;
	private WebView bannerWebView;

	protected List<Publication> mPublications = new LinkedList<Publication>();
	/**
	 * Static, so the selected index survives fragment recreation and is shared by all instances.
	 */
	protected static int mIdPublicationSelected;

	protected ViewPager mAddonsPager;

	protected VerticalViewPager mVertAddonsPager;

	protected ViewPager mViewPager;
	protected WeeklyAdapter mWeeklyAdapter;

	protected ViewPager edicionesAnterioresViewPager;

	protected SingleViewAdapter mSingleViewAdapter;
	protected AddonsViewAdapter mHorizAddonsAdapter;
	protected VerticalAddonsViewAdapter mVertAddonsAdapter;

	protected CirclePageIndicator mCircleIndicator;
	private ImageButton mBackwardBtn;
	private ImageButton mFordwardBtn;
	private ProgressBar mLoadBar;
	protected LinearLayout mAddonsPanel;

	private Animation mFadeInAnim;
	private Animation mFadeOutAnim;

	protected int mLayoutId;

	{
		mLayoutId = R.layout.single;
	}

	public static SingleViewFragment newInstance(List<Publication> publications) {

		SingleViewFragment res = null;
		// A layout_taking value of 1 selects the handset variant, and any other value selects the
		// tablet one. The list reference is stored as given.
		if (VisorApp.getInstance().getResources()
				.getInteger(R.integer.layout_taking) != 1) {
			res = new SingleViewFragmentTablet();
		} else {
			res = new SingleViewFragmentHandset11();
		}

		res.mPublications = publications;
		return res;
	}

	/**
	 * Finds the index of the publication with idPub by linear search and falls back to index 0
	 * when it is absent. The index is stored in a static field, so it is shared by every instance
	 * and is read later in onCreateView.
	 */
	public static SingleViewFragment newInstance(List<Publication> publications, String idPub) {

		SingleViewFragment res = newInstance(publications);
		int index = 0;
		int totalPubs = res.mPublications.size();
		while (index < totalPubs
				&& !res.mPublications.get(index).getId().equals(idPub)) {
			index++;
		}
		if (index == totalPubs) {
			mIdPublicationSelected = 0;
		} else {
			mIdPublicationSelected = index;
		}

		return res;
	}

	/**
	 * Inicializa las animaciones usadas por la botonera y la barra de carga.
	 */
	private void initAnimation() {
		mFadeInAnim = AnimationUtils.loadAnimation(getActivity()
				.getBaseContext(), android.R.anim.fade_in);

		mFadeOutAnim = AnimationUtils.loadAnimation(getActivity()
				.getBaseContext(), android.R.anim.fade_out);
	}

	/**
	 * Se encarga de inicializar las vistas grandes del fragmento.
	 * 
	 * @param view
	 */
	protected void initViews(View view) {

		// Referencias a los botones de la botonera
		this.mBackwardBtn = (ImageButton) view
				.findViewById(R.id.single_backward_btn);
		this.mBackwardBtn.setOnClickListener(this);

		this.mFordwardBtn = (ImageButton) view
				.findViewById(R.id.single_fordward_btn);
		this.mFordwardBtn.setOnClickListener(this);

		// Configuracion de las vistas de imagenes por las que se podra avanzar
		this.mViewPager = (ViewPager) view.findViewById(R.id.single_viewpager);
		// Keeps two pages on each side of the current one alive while paging.
		this.mViewPager.setOffscreenPageLimit(2);

		final Context ctx = this.mViewPager.getContext();

		/* Se configuran los botones y el fondo. */
		UIWrapper.setImageBitmap(mBackwardBtn,
				"publicacion_single_boton_retroceso.png",
				ResourceResolver.Level.PUBLICATION_TYPE);
		UIWrapper.setImageBitmap(mFordwardBtn,
				"publicacion_single_boton_avance.png",
				ResourceResolver.Level.PUBLICATION_TYPE);

		View layout = view.findViewById(R.id.single_main_layout);
		UIWrapper.setRepeatedBackgroundByLevel(layout, "single_bg.png",
				ResourceResolver.Level.PUBLICATION_TYPE);

		updateButtons(mIdPublicationSelected);

		// Las animaciones son soportadas en Honeycomb y superior.
		if (VersionUtils.isHoneycombOrHigher()) {
			mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());
		}

		mViewPager.addOnPageChangeListener(new PageChangeListener());

		// Barra de carga.
		this.mLoadBar = (ProgressBar) view.findViewById(R.id.single_loading_bar);

		this.mAddonsPanel = (LinearLayout) view.findViewById(R.id.single_addons_panel);
		ViewCompat.setBackground(mAddonsPanel, ResourceResolver.getDrawableByLevel(ctx,
						"suplementos_vert.9.png", ResourceResolver.Level.PUBLICATION_TYPE));

		// Configurar ViewPager de archivos suplementarios.
		this.mAddonsPager = null;
		this.mHorizAddonsAdapter = null;

		this.mVertAddonsPager = null;
		this.mVertAddonsAdapter = null;

		// Las dos posibles variantes de paneles de suplementos
		if (view.findViewById(R.id.single_addons_pager) != null) {
			this.mAddonsPager = (ViewPager) view.findViewById(R.id.single_addons_pager);
			this.mHorizAddonsAdapter = new AddonsViewAdapter(
					VisorApp.getManager().getCurrentAddons(
							this.mViewPager.getCurrentItem()), this.getActivity());
			this.mAddonsPager.setAdapter(this.mHorizAddonsAdapter);
		} else {
			this.mVertAddonsPager = (VerticalViewPager) view.findViewById(R.id.single_addons_vert_pager);
			this.mVertAddonsAdapter = new VerticalAddonsViewAdapter(
					VisorApp.getManager().getCurrentAddons(
							this.mViewPager.getCurrentItem()), this.getActivity());
			this.mVertAddonsPager.setAdapter(this.mVertAddonsAdapter);
		}

		// Adaptador que inserta las distintas paginas de las revistas
		if (mSingleViewAdapter == null) {
			mPublications = VisorApp.getManager().getPublicationsForLastTPU();
			mSingleViewAdapter = new SingleViewAdapter(mPublications,
					this.getActivity());
		}

		mViewPager.setAdapter(mSingleViewAdapter);

		// Indicador de posicion de las paginas de archivos suplementarios.
		this.mCircleIndicator = (CirclePageIndicator) view
				.findViewById(R.id.single_addons_tittles);
		this.mCircleIndicator.setCentered(true);
		// Color rellenado
		String circleColor = AppConfig.getInstance().getBackgroundValueById("publicacion_addon_page_indicator_fill",
						ResourceResolver.Level.PUBLICATION_TYPE);
		if (circleColor != null) {
			// Color.parseColor throws IllegalArgumentException if the configured value is not a
			// valid color string.
			this.mCircleIndicator.setFillColor(Color.parseColor(circleColor));
		}
		// Color de linea
		circleColor = AppConfig.getInstance().getBackgroundValueById("publicacion_addon_page_indicator_stroke",
						ResourceResolver.Level.PUBLICATION_TYPE);
		if (circleColor != null) {
			this.mCircleIndicator.setStrokeColor(Color.parseColor(circleColor));
		}
		// Configuracion de indicadores de posicion segun la posicion del panel de
		// suplementos
		if (this.mAddonsPager != null) {
			this.mCircleIndicator.setViewPager(this.mAddonsPager);
		} else {
			// The page indicator accepts a ViewPager, so the vertical pager is wrapped in a proxy.
			this.mCircleIndicator.setViewPager(new CircleIndicatorProxy(ctx,
							this.mVertAddonsPager));
		}
		this.mCircleIndicator.notifyDataSetChanged();

		this.bannerWebView = (WebView) view
				.findViewById(R.id.bannerSingleWebView);
		// Banners are only requested when the layout includes the banner WebView.
		if (this.bannerWebView != null) {
			this.bannerMngr = new BannersManager(getActivity());
			this.bannerMngr.requestAd(this.bannerWebView);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Este fragmento observa los cambios de los suplementos en el objeto
		// que los gestiona (VisorApp.getManager())
		VisorApp.getManager().addAddonsObserver(this);
		// On reattachment the existing adapters may hold stale data, so they are refreshed.
		if (mSingleViewAdapter != null) {
			mSingleViewAdapter.notifyDataSetChanged();
			notifyDataSetChangedAddonsAdapter();
		}
	}

	/**
	 * Reordena dummies segun el orden de los nombres indicados en order. Los
	 * objetos cuyo nombre no aparece en order quedan en las posiciones
	 * restantes.
	 * 
	 * @param dummies lista que se devolvera reordenada.
	 * @param order lista que indica el nuevo orden sobre dummies. Solo se usan los
	 *          nombres del getName()
	 * @return dummies reordenada
	 * */
	public static List<DummyType> sortEditions(List<DummyType> dummies,
			List<String> order) {

		// Lists with fewer than two items, a null list or an empty order are returned untouched.
		// Otherwise the list is reordered in place and the same instance is returned.
		if ((dummies != null) && (dummies.size() > 1)
				&& (!CollectionUtils.isEmpty(order))) {

			List<String> dummiesName = new LinkedList<String>();
			for (DummyType dummy : dummies) {
				dummiesName.add(dummy.getName());
			}

			// Each name in the intersection is swapped into slot i. For example, with names
			// [A,B,C] and intersection [C,A]: i=0 moves C from 2 to 0, giving [C,B,A], and i=1
			// moves A from 2 to 1, giving [C,A,B]. Names not in the order take the remaining
			// slots, but their relative order can change, as B did here.
			List<String> orderIntersection = (List) CollectionUtils.intersect(dummiesName, order);
			for (int i = 0; i < orderIntersection.size(); i += 1) {
				int pos = dummiesName.indexOf(orderIntersection.get( i ));
				if ( (pos > -1) && (pos != i) && (pos < dummiesName.size()) ) {
					Collections.swap(dummies, pos, i);
					// The name list is swapped in parallel so that indexOf keeps matching
					// positions in dummies. With duplicate names, indexOf only finds the first
					// one.
					Collections.swap(dummiesName, pos, i);
				} // if
			} // for
		}
		return dummies;
	}

	@Override
	public void onClick(View v) {
		// There is no bounds check here. updateButtons hides the backward button at 0 and the
		// forward button at the last page. setCurrentItem also fires onPageSelected, which calls
		// moveTo again.
		int nextItem = mViewPager.getCurrentItem();
		if (v.getId() == R.id.single_backward_btn) {
			nextItem--;
			VisorApp.getManager().moveTo(nextItem);
			mViewPager.setCurrentItem(nextItem);
		} else if (v.getId() == mFordwardBtn.getId()) {
			nextItem++;
			VisorApp.getManager().moveTo(nextItem);
			mViewPager.setCurrentItem(nextItem);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Restores the saved layout id so that a recreated fragment inflates the same layout
			// it used before.
			this.mLayoutId = savedInstanceState.getInt(LAYOUT_ID, this.mLayoutId);
		}

		View view = inflater.inflate(this.mLayoutId, container, false);
		// Animations must exist before initViews, because initViews calls updateButtons, which
		// starts them.
		initAnimation();
		initViews(view);

		// Volvemos a seleccionar la revista previa.
		VisorApp.getManager().moveTo(mIdPublicationSelected);
		mViewPager.setCurrentItem(mIdPublicationSelected);

		// Si solo tenemos una publicacion, cargamos otra para que el viewpager cree la siguiente posicion.
		if (mPublications.size() == 1) {
			// With a single publication there is no next page to select, so onPageSelected would
			// never trigger loading. The next batch is requested here instead.
			loadNext(0);
		}

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Undoes the observer registration made in onAttach.
		VisorApp.getManager().resetAddonsManager();
		VisorApp.getManager().removeAddonsObserver(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(CURRENT_VIEWPAGER_INDEX, this.mViewPager.getCurrentItem());
		outState.putInt(CURRENT_ADDONSPAGER_INDEX, this.getAddonsCurrentItem());
		outState.putInt(LAYOUT_ID, this.mLayoutId);
		super.onSaveInstanceState(outState);

		// Se cancelan los mensajes, ya se vuelve a mostrar
		if (VisorApp.getInstance().isShowingNoConnectionMessage()) {
			VisorApp.getInstance().clearMessage();
		}
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Recuperar la informacion del index
			this.mPublications = VisorApp.getManager().getPublicationsForLastTPU();
			// The publications are reloaded from the manager, and the addons adapter is refilled
			// before the saved addon page is restored. This way the saved position indexes the
			// current addon list.
			this.mSingleViewAdapter.setPublications(this.mPublications);
			this.mViewPager.setCurrentItem(savedInstanceState.getInt(
					CURRENT_VIEWPAGER_INDEX));
			this.setAddonsToAdapter(VisorApp.getManager().getCurrentAddons(
					this.mViewPager.getCurrentItem()));
			this.notifyDataSetChangedAddonsAdapter();
			this.mCircleIndicator.notifyDataSetChanged();
			this.setAddonPagePosition(savedInstanceState
					.getInt(CURRENT_ADDONSPAGER_INDEX));
			this.updateVisibilityAddonsView();
			this.updateButtons(mViewPager.getCurrentItem());
		} else {
			// Cuando se inicia la APP
			VisorApp.getManager().moveTo(this.mViewPager.getCurrentItem());
		}

		super.onViewStateRestored(savedInstanceState);
	}

	/**
	 * Inicia el objeto BroadCastReceiver para recibir la actualizacion de los
	 * suplementos de la revista.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Iniciar el receiver de la actualizacion de los suplementos durante el
		// proceso de background.
		if (AppConfig.getInstance().getUpdatableHours() > 0) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.galdaro.UPDATE_UI_FROM_BACKGROUND");
			this.getActivity().registerReceiver(receiver, filter);
		}
	}

	/**
	 * Cancela el objeto BroadcastReceiver para recibir la actualizacion de los
	 * suplementos de la revista.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (AppConfig.getInstance().getUpdatableHours() > 0) {
			try {
				// unregisterReceiver throws IllegalArgumentException when the receiver is not
				// registered, for example if the updatable hours changed between onResume and
				// onPause.
				this.getActivity().unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * BroadcastReceiver que espera a la actualizacion de los suplementos de la
	 * revista durante el proceso de background. Trata dicha respuesta,
	 * notificando al usuario mediante una alerta sobre la actualizacion. La
	 * interfaz de la vista del suplemento y los datos referentes al mismo se
	 * actualizan para mostrar los resultados.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.galdaro.UPDATE_UI_FROM_BACKGROUND")) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(SingleViewFragment.this.getActivity());
				dialog.setTitle(ResourceResolver.getTextByLevel("text_update_title"));
				dialog.setMessage(ResourceResolver.getTextByLevel("text_update_available_general"));
				dialog.setPositiveButton(
						ResourceResolver.getTextByLevel("text_update_accept"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								SingleViewFragment.this.mSingleViewAdapter.notifyDataSetChanged();
							}
						});
				// The response broadcast is sent right after the dialog is shown, without waiting
				// for the user to accept. Accepting only refreshes the publications adapter.
				dialog.show();
				Intent broadcast = new Intent();
				broadcast.setAction("com.galdaro.UPDATE_UI_FROM_BACKGROUND_RESPONSE");
				SingleViewFragment.this.getActivity().sendBroadcast(broadcast);
			}
		}
	};

	public void setPublications(List<Publication> pubs) {
		this.mSingleViewAdapter.setPublications(pubs);
	}

	@Override
	public void update(Observable observable, Object data) {

		// Only int[] payloads are handled. The first element is the position whose addons changed.
		if (data instanceof int[]) {

			final int position = ((int[]) data)[0];

			// solo se puede actualizar la página actual
			if ((this.mViewPager != null)
					&& (this.mViewPager.getCurrentItem() == position)) {

				// la actualización de la vista se puede hacer solo a través
				// del "hilo de la aplicación"
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// The page is checked again on the UI thread, because the user may have
						// paged away after the first check.
						if (SingleViewFragment.this.mViewPager.getCurrentItem() == position) {
							SingleViewFragment.this.updateAddons();
						}
					}
				});
			}
		}
	}

	/**
	 * Actualiza la informacion de los suplementos y los refleja en la vista.
	 */
	protected void updateAddons() {
		this.setAddonsToAdapter(VisorApp.getManager().getCurrentAddons(
				this.mViewPager.getCurrentItem()));
		this.updateVisibilityAddonsView();
		this.notifyDataSetChangedAddonsAdapter();
		this.mCircleIndicator.notifyDataSetChanged();
		// The addon pager is always reset to its first page after new addons are loaded.
		this.setAddonPagePosition(0);
	}

	/**
	 * Utilizado para ir a una página determinada del panel de suplementos;
	 * 
	 * @param position
	 *          es la posición de la página
	 */
	protected void setAddonPagePosition(int position) {
		if (this.mAddonsPager != null) {
			this.mAddonsPager.setCurrentItem(position);
		} else if (this.mVertAddonsPager != null) {
			this.mVertAddonsPager.setCurrentItem(position);
		}
	}

	/**
	 * Utilizado para cambiar el contenido mostrado en el suplemento actual.
	 * 
	 * @param addons es el nuevo contenido para el adaptador de suplementos.
	 */
	protected void setAddonsToAdapter(List<DummyTypeListWrapper> addons) {
		if (this.mHorizAddonsAdapter != null) {
			this.mHorizAddonsAdapter.setAddons(addons);
		} else if (this.mVertAddonsAdapter != null) {
			this.mVertAddonsAdapter.setAddons(addons);
		}
	}

	/**
	 * Notifica el cambio de datos al adaptador de suplementos en uso.
	 */
	protected void notifyDataSetChangedAddonsAdapter() {
		if (this.mHorizAddonsAdapter != null) {
			this.mHorizAddonsAdapter.notifyDataSetChanged();
		} else if (this.mVertAddonsAdapter != null) {
			this.mVertAddonsAdapter.notifyDataSetChanged();
		}
	}

	protected int getAddonsAdapterCount() {
		return (this.mHorizAddonsAdapter != null ? this.mHorizAddonsAdapter.getCount()
				: (this.mVertAddonsAdapter != null ? this.mVertAddonsAdapter
						.getCount() : 0));
	}

	/**
	 * @return la pagina actual del panel de suplementos en uso, o 0 si no hay
	 */
	protected int getAddonsCurrentItem() {
		// Returns 0 when neither addons pager exists.
		return (this.mAddonsPager != null ? this.mAddonsPager.getCurrentItem()
				: (this.mVertAddonsPager != null ? this.mVertAddonsPager
						.getCurrentItem() : 0));
	}

	/**
	 * Actualiza la visibilidad del panel de suplementos segun el contenido
	 * del suplemento actual.
	 */
	protected abstract void updateVisibilityAddonsView();

	/**
	 * Carga un tras otro paquetes de datos para paginar correctamente. Este
	 * es llamado cada vez que el usuario avanza y llega a la
	 * ultima posicion cargada.
	 * 
	 * @param currentPosition se usa este parametro en el callback, ya que cuando
	 *          se vuelve a llamar a este metodo puede que VisorApp ya haya
	 *          avanzado, y la posición correcta habrá quedado sobreescrita.
	 */
	protected void loadNext(final int currentPosition) {

		if (VisorApp.getManager().hasNext()) {
			
			this.mLoadBar.startAnimation(this.mFadeInAnim);
			this.mLoadBar.setVisibility(View.VISIBLE);

			VisorApp.getManager().getNextPublicationsForLastTPU(new IFlowManager.AdapterFlowManagerCallback() {

				@Override
				public void onError(final Throwable exception) {
					// A detached fragment has no activity, so the UI update is skipped.
					if (SingleViewFragment.this.getActivity() != null) {
						SingleViewFragment.this.getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {

								SingleViewFragment.this.mLoadBar.startAnimation(SingleViewFragment.this.mFadeOutAnim);
								SingleViewFragment.this.mLoadBar.setVisibility(View.GONE);

								// The permanent no-connection bar is shown only for network errors
								// and only once at a time. Tapping it resets the app.
								if (NetworkUtils.isNetworkException(exception)
										&& !VisorApp.getInstance().isShowingNoConnectionMessage()) {
									VisorApp.getInstance().showNoConnectionMessagePermanently(
													SingleViewFragment.this.getActivity(), new MessageBar.OnMessageClickListener() {

														@Override
														public void onMessageClick(Parcelable token) {
															VisorApp.getInstance().resetApp(
																			SingleViewFragment.this.getActivity(), false);
														}
													});
								}
							}
						});
					}
				}

				@Override
				public void onSuccess() {

					// mPublications is reassigned before the UI work is posted, and even when the
					// activity is gone.
					SingleViewFragment.this.mPublications = VisorApp.getManager().getPublicationsForLastTPU();

					if (SingleViewFragment.this.getActivity() != null) {
						SingleViewFragment.this.getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
								SingleViewFragment.this.mSingleViewAdapter.setPublications( SingleViewFragment.this.mPublications );

								// Obtenemos el objeto en la posicion.
								Publication pub = VisorApp.getManager().getPublicationsForLastTPU().get( currentPosition );

								SingleViewFragment.this.mLoadBar.startAnimation(SingleViewFragment.this.mFadeOutAnim);
								SingleViewFragment.this.mLoadBar.setVisibility(View.GONE);
								SingleViewFragment.this.mFordwardBtn.startAnimation(SingleViewFragment.this.mFadeInAnim);
								SingleViewFragment.this.mFordwardBtn.setVisibility(View.VISIBLE);

								// Asignamos la nueva publicación al manager.
								VisorApp.getManager().setPublicationSelected( pub.getId() );

								// Solicitamos la actualizacion de los datos desde el adapter.
								SingleViewFragment.this.mSingleViewAdapter.notifyDataSetChanged();
								
								if (SingleViewFragment.isWeekly && SingleViewFragment.this.edicionesAnterioresViewPager != null) {
									SingleViewFragment.this.mWeeklyAdapter.setPublications(SingleViewFragment.this.mPublications);
	
									int positionSingle = SingleViewFragment.this.mViewPager.getCurrentItem();
									int positionWeekly = SingleViewFragment.this.edicionesAnterioresViewPager.getCurrentItem();
									
									// The weekly pager is offset by 3 pages in landscape and 2 in
									// portrait.
									int center = 3;
									if ( getResources().getConfiguration().
													orientation == Configuration.ORIENTATION_PORTRAIT ) {
										center = 2;
									} // if
									
									// Distribuimos en funcion hacia adelante o hacia atras segun vamos avanzando
									if ( positionSingle-3 < positionWeekly ) {
										SingleViewFragment.this.edicionesAnterioresViewPager.setCurrentItem(positionWeekly, true);
									} else {
										SingleViewFragment.this.edicionesAnterioresViewPager.setCurrentItem(positionSingle-center, true);
									}
								}
							}
						});
					} // if
				}
			});
		}
	}

	public void notifyDataSetChanged() {
		this.mSingleViewAdapter.notifyDataSetChanged();
	}

	/**
	 * @param newPageIndex
	 */
	private void updateButtons(int newPageIndex) {

		// The backward button is GONE on the first page. The forward button becomes INVISIBLE on
		// the last page and keeps its layout space. With an empty list the last index is -1, so
		// the forward button stays visible.
		if (newPageIndex == 0) {
			mBackwardBtn.startAnimation(mFadeOutAnim);
			mBackwardBtn.setVisibility(View.GONE);
		} else {
			mBackwardBtn.startAnimation(mFadeInAnim);
			mBackwardBtn.setVisibility(View.VISIBLE);
		}

		if (newPageIndex == (mPublications.size() - 1)) {
			mFordwardBtn.startAnimation(mFadeOutAnim);
			mFordwardBtn.setVisibility(View.INVISIBLE);
		} else {
			mFordwardBtn.startAnimation(mFadeInAnim);
			mFordwardBtn.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Esta clase extiende el ViewPager OnPageChangeListener para actualizar la informacion de los
	 * objetos del suplemento de cada revista.
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		public PageChangeListener() {}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {

			// Actualizar el numero y fecha de la publicacion actual,
			// independientemente del tipo de publicacion (TPU).
			VisorApp.getManager().moveTo(position);
			// The publication is read from the manager's list, not from mPublications, at the same
			// position.
			Publication pub = VisorApp.getManager().getPublicationsForLastTPU().get( position );
			VisorApp.getManager().setPublicationSelected(pub.getId());
			
			updateButtons(position);
			
			// Reaching the last loaded page triggers loading of the next batch.
			if (position == SingleViewFragment.this.mPublications.size() - 1) {
				SingleViewFragment.this.loadNext(position);
			}
			
			if ( SingleViewFragment.isWeekly && (SingleViewFragment.this.edicionesAnterioresViewPager != null) ) {
				
				int center = 3;
				if ( getResources().getConfiguration().
								orientation == Configuration.ORIENTATION_PORTRAIT ) {
					center = 2;
				} // if
				// The weekly pager follows at position minus center only when that index is not
				// negative. For example, position 5 in portrait selects weekly page 3.
				if (position-center >= 0) {
					SingleViewFragment.this.edicionesAnterioresViewPager.setCurrentItem(position-center, true);
				}
			}
		} // onPageSelected

		@Override
		public void onPageScrollStateChanged(int state) {

			// The banner, the metric event and the addon refresh run only once paging settles, not
			// on every scroll step.
			if (state == ViewPager.SCROLL_STATE_IDLE) {

				if (SingleViewFragment.this.bannerMngr != null) {
					SingleViewFragment.this.bannerMngr.requestAd( SingleViewFragment.this.bannerWebView );
				}

				MetricFragmentActivity.sendEventKioskInteraction(true, "single");
				SingleViewFragment.this.updateAddons();
			}
		}
	} // class PageChangeListener

} // class SingleViewFragment
