/*
 * Fetches a line-based server list over HTTP with Volley, shows it in a spinner, and on the login
 * button sends the chosen server link plus the typed credentials to an external player activity.
 * onCreate queues the request and then runs init, so the form is ready before the spinner is
 * filled. Until a response arrives and an entry with a link is picked, sunucu stays empty and the
 * button only shows a toast. Credentials and the remember flag live in the "loginPrefs" shared
 * preferences, and the options menu opens HakkindaActivity or HizActivity.
 */
package com.belberix.tvturk;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

public class AnaActivity extends AppCompatActivity {

    // Constants
    private static final String _IPTV_CORE_PACKAGE_NAME = "ru.iptvremote.android.iptv.core";
    private static final String _IPTV_CORE_CLASS_NAME = "ru.iptvremote.android.iptv.core.ChannelsActivity";


    /**
     * Each line of this text is parsed by sunuculariAyarla as a name, a pipe and a link.
     */
    String url = "https://servers.example/iptvyeni.txt";

    /**
     * sunucular and linkler are parallel: spinner position i shows sunucular[i] and selects
     * linkler[i], with slot 0 a placeholder whose link is empty.
     */
    private String[] sunucular = new String[]{"Sunucu Seçimi"};
    private String[] linkler = new String[]{""};
    ArrayAdapter<String> dataAdapterSunucular;
    Spinner spinner;
    /**
     * Link of the selected entry; the empty string means no server, which the click handler checks
     * before launching.
     */
    String sunucu = "";

    EditText txtKadi, txtSifre;
    CheckBox chkHatirla;
    private SharedPreferences loginPreferences;
    private SharedPreferences.Editor loginPrefsEditor;
    private Boolean hatirla;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ana);

        // The request is asynchronous, so init runs first and the spinner is filled later, when
        // Volley delivers the response on the main thread.
        verileriCek();
        init();

    }

    // veriler çekiliyor
    private void verileriCek() {

        StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                sunuculariAyarla(response);
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                // On failure the spinner never gets an adapter, so sunucu stays empty and login
                // only shows the select-server toast.
                Toast.makeText(getApplicationContext(), "Veriler Çekilirken Hata Oluştu!", Toast.LENGTH_LONG).show();
            }
        });

        // A new queue is built on each call; only one request is ever added here.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);

    }

    // Each line is "name|link"; index 0 is the placeholder entry
    private void sunuculariAyarla(String response) {
        String[] rows = response.split("\\r?\\n");
        String[] tmpRows = new String[rows.length + 1];
        String[] tmpRowsLink = new String[rows.length + 1];
        tmpRows[0] = "Sunucu Seçimi";
        tmpRowsLink[0] = "";
        for (int i = 0; i < rows.length; i++) {
            // split takes a regex, so the pipe is escaped; text after a second pipe is dropped,
            // and a row without a pipe gets an empty link, which acts like the placeholder.
            String[] parcalar = rows[i].split("\\|");
            tmpRows[i + 1] = parcalar[0];
            tmpRowsLink[i + 1] = parcalar.length > 1 ? parcalar[1] : "";
        }
        sunucular = tmpRows;
        linkler = tmpRowsLink;

        // spinner
        spinner = (Spinner) findViewById(R.id.spinner);
        dataAdapterSunucular = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sunucular);
        dataAdapterSunucular.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapterSunucular);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Safe to index linkler by position because the adapter was built from sunucular,
                // which has the same length.
                sunucu = linkler[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    // uygulama başlarken yapılacaklar
    private void init() {
        txtKadi = (EditText) findViewById(R.id.txtKadi);
        txtSifre = (EditText) findViewById(R.id.txtSifre);
        chkHatirla = (CheckBox) findViewById(R.id.chkHatirla);
        Button btnGiris = (Button) findViewById(R.id.btnGiris);

        // varsa hatırla diyip kaydetmiş kullanıcı var mı kontrol eder
        loginPreferences = getSharedPreferences("loginPrefs", MODE_PRIVATE);
        loginPrefsEditor = loginPreferences.edit();
        // Fields are filled only when the flag was saved true by an earlier login with the box
        // checked.
        hatirla = loginPreferences.getBoolean("hatirla", false);
        if (hatirla) {
            txtKadi.setText(loginPreferences.getString("username", ""));
            txtSifre.setText(loginPreferences.getString("password", ""));
            chkHatirla.setChecked(true);
        }

        btnGiris.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // hatırla diyip diyimedğini kontrol eder
                if (chkHatirla.isChecked()) {
                    loginPrefsEditor.putBoolean("hatirla", true);
                    loginPrefsEditor.putString("username", txtKadi.getText().toString());
                    loginPrefsEditor.putString("password", txtSifre.getText().toString());
                    // commit writes synchronously, so the values are stored before finish ends the
                    // activity.
                    loginPrefsEditor.commit();
                } else {
                    // clear removes every key in loginPrefs, including the flag, so nothing is
                    // restored on the next start.
                    loginPrefsEditor.clear();
                    loginPrefsEditor.commit();
                }
                try {
                    if (sunucu != "") {
                        Intent i = new Intent();
                        i.setClassName(_IPTV_CORE_PACKAGE_NAME, _IPTV_CORE_CLASS_NAME);
                        i.setData(Uri.parse(sunucu + "/get.php?username=" + Uri.encode(txtKadi.getText().toString()) + "&password=" + Uri.encode(txtSifre.getText().toString()) + "&type=m3u_plus&output=ts"));

                        i.putExtra("package", getPackageName());

                        startActivity(i);
                        // Reached only if startActivity did not throw; when the player is missing
                        // the activity stays open and the dialog is shown instead.
                        finish();
                    } else
                        Toast.makeText(AnaActivity.this, "Lütfen Sunucu Seçiniz!", Toast.LENGTH_SHORT).show();

                } catch (ActivityNotFoundException e) {
                    showIptvCoreNotFoundDialog();
                }
            }
        });

    }

    public void showIptvCoreNotFoundDialog() {
        // The dialog can't be cancelled: install tries the market URI and falls back to the web
        // store page, and cancel closes this activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_core_not_installed_title)
                .setMessage(R.string.dialog_core_not_installed_message)
                .setPositiveButton(R.string.dialog_button_install, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Try to open android market application.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + _IPTV_CORE_PACKAGE_NAME)));

                        } catch (ActivityNotFoundException e) {

                            // Try to open web browser
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + _IPTV_CORE_PACKAGE_NAME)));
                        }
                    }
                }).setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setCancelable(false);
        builder.create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.btnHakkinda:
                // Acitvity Aç
                Intent hakkinda = new Intent(this, HakkindaActivity.class);
                startActivity(hakkinda);
                return true;
            case R.id.btnHizTesti:
                // Acitvity Aç
                Intent hiz = new Intent(this, HizActivity.class);
                startActivity(hiz);
                return true;
            default:
                // Ids other than the two handled items go to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }
}
