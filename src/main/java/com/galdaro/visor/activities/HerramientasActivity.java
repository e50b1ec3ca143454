/*
 * Builds a debug tools screen that keeps an editable list of kiosk name/URL entries, lets the user
 * pick one and restart the app with it, and offers debug actions: database reset, clearing
 * purchases, toggling HTTP header logging, a device info dialog and the event log debugger. The
 * list in mItems is shared by the click handlers and QuioscoAdapter, and mIndexItemSelected marks
 * the chosen row; insert and delete keep it in step. The list is saved to private
 * SharedPreferences on close and before a reload. The chosen URL is stored under its own key,
 * which restoreLastKioskURL copies into AppConfig when it is called.
 */
package com.galdaro.visor.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.galdaro.R;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.billing.VisorBillingService;
import com.galdaro.visor.database.DBWrapper;
import com.galdaro.visor.flowmanager.AppConfig;
import com.galdaro.visor.mas.MASInitializer;
import com.galdaro.visor.resourcesmanager.ResourceResolver;
import com.galdaro.visor.utils.AppUtils;
import com.galdaro.visor.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles its own buttons and the list's short and long clicks, telling the buttons apart by view
 * id in onClick.
 */
public class HerramientasActivity extends MetricFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

  /**
   * Key for the serialized kiosk list in the "HerramientasActivity" preferences file; getQUIOSCOS
   * writes it and createQuioscosFromSharedPreferences parses it.
   */
  private static final String QUIOSCOS = "HerramientasQUIOSCOS";
  /**
   * Key for the URL of the kiosk chosen at the last reload; only the reload button writes it, and
   * restoreLastKioskURL reads it.
   */
  private static final String LAST_URL_KEY = "savedURL";

  private ListView mQuioscos;
  private Button mBorrarBD;
  private Button mAdd;
  private Button mRecargar;
  private Button mBorrarCompras;
  private EditText mQuioscoName;
  private EditText mQuioscoURL;
  private QuioscoAdapter mAdapter;
  /**
   * Backing list for the adapter; each change to it is followed by notifyDataSetChanged so the
   * ListView redraws.
   */
  private List<Quiosco> mItems;
  /**
   * Position of the selected row in mItems, or -1 when none is selected. Selected flags are not
   * persisted, so after loading a saved list it stays -1 until a row is tapped.
   */
  private int mIndexItemSelected = -1;
  private TextView mNotificacionesText;

  private Button mHTTP;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_herramientas);

    ActionBar ab = getSupportActionBar();
    ab.setTitle("");
    ab.setLogo(ResourceResolver.getDrawableByLevel(this, "actionbar_icon_news_logo.png", ResourceResolver.Level.GLOBAL_PAYLOAD));
    ab.setBackgroundDrawable(ResourceResolver.getDrawableByLevel(this, "actionbar_header_bg.png", ResourceResolver.Level.GLOBAL_PAYLOAD));
    ab.setDisplayHomeAsUpEnabled(true);

    // The list must exist before bindToUI, because the adapter created there reads mItems for its
    // count and rows.
    createQuioscosFromSharedPreferences();
    bindToUI();

    // Needs mNotificacionesText, which bindToUI assigns just before.
    boolean register = GCMRegistrar.isRegisteredOnServer(getApplicationContext());
    mNotificacionesText.setText("las notificaciones APNS están activadas" + (register ? ". Se" : ".No se") + " ha registrado en el servidor.");
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case android.R.id.home:
        onClose();
        finish();
        handled = true;
        break;
      default:
        handled = false;
    }

    return handled;
  }

  @Override
  public void onBackPressed() {
    onClose();
    super.onBackPressed();
  }

  /**
   * Called from both the home button and back, so leaving the screen either way persists
   * additions, edits and deletions.
   */
  private void onClose(){
    SharedPreferences pref = getSharedPreferences("HerramientasActivity", MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();

    editor.putString(QUIOSCOS, getQUIOSCOS());
    editor.commit();
  }

  /**
   * Rebuilds mItems from preferences. With nothing saved, it seeds one selected entry holding the
   * current AppConfig kiosk URL.
   */
  private void createQuioscosFromSharedPreferences() {

    SharedPreferences pref = getSharedPreferences("HerramientasActivity", MODE_PRIVATE);
    String res = pref.getString(QUIOSCOS, null);

    mItems = new ArrayList<Quiosco>();

    // An empty string is what getQUIOSCOS returns when every entry is excluded or the list is
    // empty, so it falls back to the default the same way as a missing key.
    if (res == null || res.compareTo("") == 0) {

      Quiosco obj = new Quiosco("IPVConfig", AppConfig.getInstance().getQuioscoUrl());
      obj.selected = true;
      mIndexItemSelected = 0; // force update to first element
      mItems.add(obj);
    } else {

      // The serialized form ends with a separator, and String.split drops trailing empty strings.
      // For example "A%&/u1@#@B%&/u2@#@" gives exactly two entries, "A%&/u1" and "B%&/u2".
      String[] q = res.split("@#@");

      for (int i = 0; i < q.length; i++) {
        // The title is the part before "%&/" and the URL the part after it. Selection is not
        // restored here.
        Quiosco obj = new Quiosco(q[i].split("%&/")[0], q[i].split("%&/")[1]);
        mItems.add(obj);
      }
    }
  }

  /**
   * Serializes the list as title, "%&/", URL, "@#@" for each entry whose saveToPreferences flag is
   * set. An empty list yields "".
   */
  private String getQUIOSCOS() {

    String res = "";

    for (Quiosco ob : mItems) {

      if (ob.saveToPreferences) {

        res += ob.title + "%&/" + ob.url + "@#@";
      }
    }

    return res;
  }

  private void bindToUI() {

    findViewById(R.id.herramientas_show_eventlog_debug).setOnClickListener(this);
    findViewById(R.id.herramientas_show_info).setOnClickListener(this);

    mQuioscos = (ListView) findViewById(R.id.herramientas_listview);
    mQuioscos.setOnItemClickListener(this);
    mQuioscos.setOnItemLongClickListener(this);

    mAdapter = new QuioscoAdapter();
    mQuioscos.setAdapter(mAdapter);

    mRecargar = (Button) findViewById(R.id.herramientas_recargar);
    mRecargar.setOnClickListener(this);

    mAdd = (Button) findViewById(R.id.herramientas_add);
    mAdd.setOnClickListener(this);

    mBorrarBD = (Button) findViewById(R.id.herramientas_borrarBBDD);
    mBorrarBD.setOnClickListener(this);

    mBorrarCompras = (Button) findViewById(R.id.herramientas_borrarCompras);
    mBorrarCompras.setOnClickListener(this);

    mQuioscoName = (EditText) findViewById(R.id.herramientas_nombreKiosco);
    mQuioscoURL = (EditText) findViewById(R.id.herramientas_urlKiosco);

    mNotificacionesText = (TextView) findViewById(R.id.herramientas_notificaciones);

    // HTTP Debug
    mHTTP = (Button) findViewById(R.id.herramientas_cabeceras_http);
    // Shows the state of the HTTP header logging property as soon as the screen opens.
    updateHTTPButton();
    mHTTP.setOnClickListener(this);
  }

  /**
   * The label depends only on whether the commons-logging header property is empty. onClick
   * toggles that same property, so both stay in agreement.
   */
  private void updateHTTPButton() {

    String httpHeader = System.getProperty("org.apache.commons.logging.simplelog.log.org.apache.http.headers");
    if (TextUtils.isEmpty(httpHeader)) mHTTP.setText("HTTP off");
    else mHTTP.setText("HTTP on");
  }

  /**
   * Static so it can be used without an instance of this activity.
   */
  private static String getSavedQuioscoURL(Context ctx) {

    SharedPreferences pref = ctx.getSharedPreferences("HerramientasActivity", MODE_PRIVATE);
    // Returns null when no reload has stored a URL yet.
    return pref != null ? pref.getString(LAST_URL_KEY, null) : null;
  }

  /**
   * Leaves AppConfig unchanged when no URL has been saved.
   */
  public static void restoreLastKioskURL(Context ctx) {

    String newKioskURL = getSavedQuioscoURL(ctx);
    if (newKioskURL != null) AppConfig.getInstance().setQuioscoURL(newKioskURL);
  }

  @SuppressLint("InlinedApi")
  @Override
  public void onClick(View v) {

    // Add inserts or updates an entry from the two text fields; both must be non-empty.
    if (v.getId() == mAdd.getId()) {

      if (mQuioscoURL.getText().length() > 0 && mQuioscoName.getText().length() > 0) {

        Quiosco newItem = new Quiosco(mQuioscoName.getText().toString(), mQuioscoURL.getText().toString());

        // Puede haber ya un quiosco con el mismo nombre.
        // La solución es actualizarlo.
        int i = mItems.indexOf(newItem);

        // indexOf matches on title only (see Quiosco.equals), so adding an existing name replaces
        // that entry in place and keeps its selected flag. A new name is put at the top, which
        // moves the selected row down one place. For example, with row 2 selected, adding a new
        // name makes it row 3. On an empty list the new item is selected, and the index goes from
        // -1 to 0.
        if (i != -1) {

          // mantener el último que estaba seleccionado
          newItem.selected = mItems.get(i).selected;
          // Quiosco existe en la lista. Actualizar con los nuevos valores.
          mItems.set(i, newItem);

        } else {

          // Si es el primer item, perfecto seleccionarlo por defecto
          if (mItems.size() == 0) newItem.selected = true;
          // El nuevo item desplaza una posición al seleccionado
          if (newItem.selected || mIndexItemSelected > -1) mIndexItemSelected++;
          // Insertar el nuevo item
          mItems.add(0, newItem);
        }

        // Clearing the fields afterwards lets the next entry start from empty inputs.
        mAdapter.notifyDataSetChanged();

        mQuioscoName.setText("");
        mQuioscoURL.setText("");

      } else {

        Toast.makeText(getApplicationContext(), "¡¡¡Campo nombre o URL vacio!!!", Toast.LENGTH_LONG).show();
      }
    } else if (v.getId() == mBorrarBD.getId()) {

      DBWrapper.reset();
      Toast.makeText(getApplicationContext(), "BBDD borrada", Toast.LENGTH_LONG).show();
    } else if (v.getId() == mRecargar.getId()) {

      // Reload does nothing until a row has been selected.
      if (mIndexItemSelected > -1) {

        // Salvar al guardar
        SharedPreferences pref = getSharedPreferences("HerramientasActivity", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(QUIOSCOS, getQUIOSCOS());
        // Stores the selected entry's URL, for restoreLastKioskURL to read back, before the app is
        // reset.
        editor.putString(LAST_URL_KEY, mItems.get(mIndexItemSelected).url);
        editor.commit();
        // reset app
        VisorApp.getInstance().resetApp(this, true);
      }

    } else if (v.getId() == mBorrarCompras.getId()) {

      // Throwable is caught because the billing call can fail when no publication view is active,
      // as the toast explains. The user gets that message instead of a crash.
      try {

        VisorBillingService.getInstance().debugClearGooglePlay();
        Toast.makeText(getApplicationContext(), "Compras borradas", Toast.LENGTH_LONG).show();
      } catch (Throwable e) {
        Toast.makeText(getApplicationContext(), "Para borrar las compras, debes estar en la vista de una publicación (mono-cabecera).", Toast.LENGTH_LONG).show();
      }
    } else if (v.getId() == mHTTP.getId()) {

      // Raises the Apache HTTP wire and header loggers to FINEST on every press; only the
      // commons-logging header property below is toggled.
      Logger.getLogger("org.apache.http.wire").setLevel(Level.FINEST);
      Logger.getLogger("org.apache.http.headers").setLevel(Level.FINEST);

      System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
      System.setProperty("org.apache.commons.logging.simplelog.showdatetime", "true");

      String httpHeader = System.getProperty("org.apache.commons.logging.simplelog.log.org.apache.http.headers");
      // Flips the property between "debug" and empty, and updateHTTPButton then shows the new
      // state.
      if (TextUtils.isEmpty(httpHeader)) System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.headers", "debug");
      else System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.headers", "");

      updateHTTPButton();
    } else if (v.getId() == R.id.herramientas_show_info) {

      ShowInfoDialogFragment newFragment = new ShowInfoDialogFragment();
      newFragment.show(getSupportFragmentManager(), "dialog");
    } else if (v.getId() == R.id.herramientas_show_eventlog_debug) {

      MASInitializer.initDebugger();
    }
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    // Tapping the row that is already selected changes nothing.
    if (mIndexItemSelected != position) {

      Quiosco item;

      // new item
      item = mItems.get(position);
      item.selected = true;
      mItems.set(position, item);

      // last item
      try {
        // When nothing was selected yet the index is -1, so get throws IndexOutOfBoundsException.
        // The exception is caught and only printed, so the new row still becomes the selection.
        item = mItems.get(mIndexItemSelected);
        item.selected = false;
        mItems.set(mIndexItemSelected, item);
      } catch (IndexOutOfBoundsException ex) {
        ex.printStackTrace();
      }

      mIndexItemSelected = position;

      mAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

    // A long press opens a dialog with three buttons: delete the row, cancel, or copy its values
    // into the fields for editing.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setPositiveButton("Borrar", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        mItems.remove(position);
        // Keeps mIndexItemSelected on the same entry after removal. For example, with row 3
        // selected, deleting row 1 makes it row 2; deleting the selected row clears the selection.
        if (position == mIndexItemSelected) mIndexItemSelected = -1;
        else if (position < mIndexItemSelected) mIndexItemSelected--;
        mAdapter.notifyDataSetChanged();
      }
    });

    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
      }
    });

    builder.setNeutralButton("Editar", new DialogInterface.OnClickListener() {

      public void onClick(DialogInterface dialog, int id) {

        // Only fills the text fields. The change takes effect when Add is pressed, and because the
        // title matches, the entry is replaced in place.
        Quiosco obj = mItems.get(position);
        mQuioscoName.setText(obj.title);
        mQuioscoURL.setText(obj.url);
      }
    });

    AlertDialog dialog = builder.create();
    dialog.setMessage("¿Quieres borrar el quiosco?");
    dialog.show();

    // Returning true consumes the long press.
    return true;
  }

  /**
   * Entry in the kiosk list. selected drives the yellow highlight, and saveToPreferences decides
   * whether getQUIOSCOS serializes the entry.
   */
  private class Quiosco {

    public String title;
    public String url;
    public boolean selected = false;
    public boolean saveToPreferences = true;

    public Quiosco(String tittle, String url) {
      this.title = tittle;
      this.url = url;
    }

    @Override
    public boolean equals(Object o) {
      // Two kiosks are equal when their titles match, whatever their URLs. indexOf in onClick
      // relies on this to find an entry to update.
      return ((Quiosco) o).title.compareTo(title) == 0;
    }
  }

  /**
   * Adapter over mItems, which it reads directly and does not copy.
   */
  private class QuioscoAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return mItems.size();
    }

    @Override
    public Object getItem(int position) {
      return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Ids are not used; every row reports 0.
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      // A new row view is inflated on each call rather than reusing convertView.
      View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.herramientas_row, null);

      TextView title = (TextView) view.findViewById(R.id.herramientas_list_title);
      TextView url = (TextView) view.findViewById(R.id.herramientas_list_url);

      Quiosco item = (Quiosco) getItem(position);

      title.setText(item.title);
      url.setText(item.url);

      // Green marks the entry whose URL equals the kiosk URL now in AppConfig; this takes priority
      // over yellow for the selected entry. All other rows are white.
      if (item.url.equals(AppConfig.getInstance().getQuioscoUrl())) view.setBackgroundColor(Color.GREEN);
      else if (item.selected) view.setBackgroundColor(Color.YELLOW);
      else view.setBackgroundColor(Color.WHITE);

      return view;
    }

  }

  public static class ShowInfoDialogFragment extends DialogFragment {

    /**
     * Maps the layout_taking integer resource, which depends on the resource qualifiers the device
     * picked, to a readable folder name, or "unknown" for any other value.
     */
    public static String getLayout(Context context) {

      // Values 1 through 8 are mapped, and anything else falls to the default.
      switch (context.getResources().getInteger(R.integer.layout_taking)) {
        case 1:
          return "layout";
        case 2:
          return "layout-large";
        case 3:
          return "layout-large-land";
        case 4:
          return "layout-sw600dp";
        case 5:
          return "layout-sw600dp-land";
        case 6:
          return "layout-sw720dp";
        case 7:
          return "layout-sw720dp-land";
        case 8:
          return "layout-sw480dp";
        default:
          return "unknown";
      }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

      // Dividing pixels by density gives sizes in dp. For example, 1080 px at density 3.0 gives
      // 360 dp.
      DisplayMetrics outMetrics = getResources().getDisplayMetrics();
      float density = getResources().getDisplayMetrics().density;
      float dpHeight = outMetrics.heightPixels / density;
      float dpWidth = outMetrics.widthPixels / density;

      // The same text is shown in the dialog and sent as the email body, so it is built once and
      // made final for use inside the listener.
      final String msg = "OS versión : " + android.os.Build.VERSION.RELEASE + "\n"
              + "Device : " + android.os.Build.DEVICE + "  -  " + android.os.Build.DEVICE + "\n"
              + "Screen : W " + DeviceUtils.getScreenWidth() + " x H: " + DeviceUtils.getScreenHeight() + "\n"
              + "Screen DPI : W " + dpWidth + " x H: " + dpHeight + "\n"
              + "Resolution : " + outMetrics.density + " - DPI: " + getResources().getDisplayMetrics().densityDpi + "\n"
              + "Layout : " + getLayout(getActivity()) + "\n"
              + "Orientation : " + DeviceUtils.getDeviceOrientationString() + "\n"
              + "Diagonal Inches : " + DeviceUtils.getDiagonalInchesRounded() + "(" + DeviceUtils.getDiagonalInches() + ")" + "\n"
              + "isTabletHigherSevenInch : " + DeviceUtils.isTabletHigherSevenInch() + "\n"
              + "isTabletSevenInchOrLower : " + DeviceUtils.isTabletSevenInchOrLower() + "\n"
              + "isUsingLargeLayout" + " : " + DeviceUtils.isUsingLargeLayout();

      return new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
              .setTitle("Información del dispositivo")
              .setMessage(msg)
              .setPositiveButton("Enviar por correo",
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {

                          // ACTION_SEND with a chooser lets the user pick any app that can send
                          // plain text. The subject includes the app name.
                          Intent i = new Intent(android.content.Intent.ACTION_SEND);
                          i.setType("text/plain");
                          i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"soporte@quiosco.example"});
                          i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Información Dispositivo - " + AppUtils.getAppName(getActivity()));
                          i.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                          startActivity(Intent.createChooser(i, "Enviar Email"));
                        }
                      }
              )
              .setNegativeButton("Cerrar",
                      new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int whichButton) {

                        }
                      }
              )
              .create();
    }
  }

}
