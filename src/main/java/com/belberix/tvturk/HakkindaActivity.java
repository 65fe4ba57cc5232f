/*
 * Shows a fixed Turkish description in the layout's text view when the activity is created; there
 * is no other behaviour, state or input.
 */
package com.belberix.tvturk;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class HakkindaActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hakkinda);

        // The text is set directly in code, so changing it means editing this string and not a
        // resource.
        final TextView txtHakkinda = (TextView) findViewById(R.id.txtHakkinda);
        txtHakkinda.setText("IPTV online TV izlemek için mükemmel bir uygulamadır. Bunun sayesinde Androidinizden spor, " +
                "diziler, yeni kanallar ve istediğiniz her şey dahil çok sayıda TV kanalının tadını çıkarırsınız.\n\n" +
                "Önceliği kalite ve müşteri memnuniyeti olan ekibimizin sistem olarak altyapısı ve en iyisini yapma " +
                "gücü ile %100 memnuniyet sağlamıştır.\n\n20 den fazla ülke yayınları yanında Geniş vod arşivi ile " +
                "yakın zamanın en iyi sistemi haline gelmiştir...");
    }
}
