/*
 * Robolectric tests for AnaActivity that point it at a small HTTP server on the loopback address,
 * which serves list files. The tests drive the activity's spinner, login fields, login button,
 * dialogs and toolbar menu, then check the toasts, saved preferences and started intents. Each
 * test builds a fresh activity through baslat, waits with bekle for the list load to finish, and
 * idles the main looper after each click so that posted work runs before the assertions.
 */
package com.belberix.tvturk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AnaActivityTest {
    private static final String CORE = "ru.iptvremote.android.iptv.core";
    /**
     * Set once the server has started, because port 0 lets the system choose the port, which is
     * only known after binding.
     */
    private static String listeAdresi;

    // serves stubs/iptvyeni.txt, the stand-in server list, from this machine
    @BeforeClass
    public static void listeyiSun() throws Exception {
        HttpServer sunucu = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sun(sunucu, "/iptvyeni.txt", Files.readAllBytes(Paths.get("stubs/iptvyeni.txt")));
        // Three lines: one with a name and a link, an empty line, and a line with no link; the
        // spinner test below expects all three as items.
        sun(sunucu, "/bozuk.txt", "Türk Sunucu|http://127.0.0.1:8080/tr\n\nBaşlık\n".getBytes("UTF-8"));
        sunucu.start();
        listeAdresi = "http://127.0.0.1:" + sunucu.getAddress().getPort() + "/iptvyeni.txt";
    }

    /**
     * Registers a handler that answers every request on the path with status 200 and the same
     * body. The exact byte length goes in the header so the client reads the whole body.
     */
    private static void sun(HttpServer sunucu, String yol, byte[] liste) {
        sunucu.createContext(yol, istek -> {
            istek.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            istek.sendResponseHeaders(200, liste.length);
            istek.getResponseBody().write(liste);
            istek.close();
        });
    }

    /**
     * Polls at most 200 times with 25 ms pauses, so it gives up after about five seconds. The main
     * looper is idled on each pass so callbacks that the background load posts can run. The final
     * assert fails the test if the condition never became true.
     */
    private static void bekle(BooleanSupplier hazir) throws InterruptedException {
        for (int i = 0; i < 200 && !hazir.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(hazir.getAsBoolean());
    }

    /**
     * The url field is set on the created but not yet started instance, so setup(), which runs the
     * lifecycle, already loads from this address.
     */
    private static AnaActivity baslat(String url) {
        var controller = Robolectric.buildActivity(AnaActivity.class);
        controller.get().url = url;
        return controller.setup().get();
    }

    /**
     * A non-null spinner is the sign that the list has loaded; the tests touch spinner, txtKadi
     * and the rest only after this returns.
     */
    private static AnaActivity ac() throws InterruptedException {
        AnaActivity activity = baslat(listeAdresi);
        bekle(() -> activity.spinner != null);
        return activity;
    }

    private static void tikla(AnaActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fills in the form on a freshly opened activity and presses login. Index 0 is the placeholder
     * entry, so passing 0 exercises the path where no server has been chosen.
     */
    private static AnaActivity giris(int sunucu, String kadi, String sifre, boolean hatirla) throws Exception {
        AnaActivity activity = ac();
        activity.spinner.setSelection(sunucu);
        activity.txtKadi.setText(kadi);
        activity.txtSifre.setText(sifre);
        activity.chkHatirla.setChecked(hatirla);
        tikla(activity, R.id.btnGiris);
        return activity;
    }

    @Test
    public void sunucuListesiSpinneriDoldurur() throws Exception {
        AnaActivity activity = ac();
        String[] beklenen = {"Sunucu Seçimi", "Türk Sunucu", "Avrupa Sunucu", "Yedek Sunucu"};
        assertEquals(beklenen.length, activity.spinner.getCount());
        // Position 0 is the placeholder entry; positions 1 to 3 follow the served list in order.
        for (int i = 0; i < beklenen.length; i++) assertEquals(beklenen[i], activity.spinner.getItemAtPosition(i));
        activity.spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting an item stores that line's link in sunucu, not its name.
        assertEquals("http://127.0.0.1:8081/eu", activity.sunucu);
    }

    @Test
    public void linksizSatirUygulamayiDusurmez() throws Exception {
        AnaActivity activity = baslat(listeAdresi.replace("iptvyeni", "bozuk"));
        bekle(() -> activity.spinner != null);
        // Header plus three served lines gives 4. The empty line takes position 2, so selecting it
        // must lead to the "choose a server" toast rather than a crash.
        assertEquals(4, activity.spinner.getCount());
        assertEquals("Başlık", activity.spinner.getItemAtPosition(3));
        activity.spinner.setSelection(2);
        tikla(activity, R.id.btnGiris);
        assertEquals("Lütfen Sunucu Seçiniz!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listeAlinamazsaHataGosterir() throws Exception {
        // Nothing listens on port 1 on the loopback address, so the load fails and the error toast
        // must appear.
        baslat("http://127.0.0.1:1/iptvyeni.txt");
        bekle(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Veriler Çekilirken Hata Oluştu!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hatirlaGirisBilgileriniSaklarVeSiler() throws Exception {
        // The values are saved even though index 0 blocks the login itself.
        giris(0, "ali", "gizli", true);
        AnaActivity sonraki = ac();
        assertEquals("ali", sonraki.txtKadi.getText().toString());
        assertEquals("gizli", sonraki.txtSifre.getText().toString());
        assertTrue(sonraki.chkHatirla.isChecked());

        sonraki.chkHatirla.setChecked(false);
        tikla(sonraki, R.id.btnGiris);
        // Clearing the checkbox before pressing login must empty the whole loginPrefs file, not
        // only reset the flag.
        assertTrue(sonraki.getSharedPreferences("loginPrefs", 0).getAll().isEmpty());
        assertFalse(ac().chkHatirla.isChecked());
    }

    @Test
    public void sunucuSecilmedenGirisYapilmaz() throws Exception {
        AnaActivity activity = giris(0, "ali", "gizli", false);
        assertEquals("Lütfen Sunucu Seçiniz!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void girisOynaticiyaListeAdresiniVerir() throws Exception {
        // The username's space and the password's & and = are percent-encoded in the link below
        // (%20, %26, %3D), so they cannot split or add query parameters.
        AnaActivity activity = giris(1, "ali veli", "a&b=c", false);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(CORE, CORE + ".ChannelsActivity"), intent.getComponent());
        assertEquals("http://127.0.0.1:8080/tr/get.php?username=ali%20veli&password=a%26b%3Dc&type=m3u_plus&output=ts",
                intent.getDataString());
        assertEquals("com.belberix.tvturk", intent.getStringExtra("package"));
        assertTrue(activity.isFinishing());
    }

    private static void dugme(int hangisi) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(hangisi).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers a resolving activity for a VIEW intent on the given address, then presses login
     * and taps Install. Returns the address that was actually opened.
     */
    private static String acilan(AnaActivity activity, String cevaplayan) {
        shadowOf(activity.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(cevaplayan)), new ResolveInfo());
        tikla(activity, R.id.btnGiris);
        dugme(AlertDialog.BUTTON_POSITIVE);
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void oynaticiYoksaYuklemeyiOnerir() throws Exception {
        // With activity checking on, starting an intent that nothing resolves throws, as when the
        // player app is missing, so the activity must show the install dialog instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        AnaActivity activity = giris(1, "ali", "gizli", false);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.dialog_core_not_installed_title), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.dialog_core_not_installed_message), shadowOf(dialog).getMessage());
        assertEquals(activity.getString(R.string.dialog_button_install), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        assertEquals(activity.getString(R.string.dialog_button_cancel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        assertFalse(activity.isFinishing());

        String web = "http://play.google.com/store/apps/details?id=" + CORE;
        // When only the web store link resolves, Install opens it.
        assertEquals(web, acilan(activity, web));
        String market = "market://details?id=" + CORE;
        // Once the market link also resolves, the market link is the one opened.
        assertEquals(market, acilan(activity, market));

        tikla(activity, R.id.btnGiris);
        // Cancel on the dialog finishes the activity.
        dugme(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuHakkindaVeHizTestiniAcar() throws Exception {
        AnaActivity activity = ac();
        Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
        assertEquals("Hakkında", menu.findItem(R.id.btnHakkinda).getTitle().toString());
        assertEquals("Hız Testi", menu.findItem(R.id.btnHizTesti).getTitle().toString());

        menu.performIdentifierAction(R.id.btnHakkinda, 0);
        Intent hakkinda = shadowOf(activity).getNextStartedActivity();
        assertEquals(HakkindaActivity.class.getName(), hakkinda.getComponent().getClassName());
        // The captured intent is replayed into a new activity to check the screen it opens, since
        // the started activity is only recorded and not launched.
        HakkindaActivity hakkindaActivity = Robolectric.buildActivity(HakkindaActivity.class, hakkinda).setup().get();
        String metin = ((TextView) hakkindaActivity.findViewById(R.id.txtHakkinda)).getText().toString();
        assertTrue(metin.startsWith("IPTV online TV izlemek için"));

        menu.performIdentifierAction(R.id.btnHizTesti, 0);
        Intent hiz = shadowOf(activity).getNextStartedActivity();
        assertEquals(HizActivity.class.getName(), hiz.getComponent().getClassName());
        HizActivity hizActivity = Robolectric.buildActivity(HizActivity.class, hiz).setup().get();
        assertEquals("https://fast.com/", shadowOf((WebView) hizActivity.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
