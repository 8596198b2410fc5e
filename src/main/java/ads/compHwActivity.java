package ads;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import billing.BillingActivity;

import com.alnevo.btbutfree.R;

public class compHwActivity extends AppCompatActivity {

    private WebView compWebView;
    private Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because inside the click listener below, this refers to the listener
        // rather than the activity.
        context = this;
        setContentView(R.layout.layout_comphw);
        Button buyFull = (Button) findViewById(R.id.btBuyFullVersion);
        buyFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                i.setClass(context, BillingActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("todo", "buy");
                startActivity(i);
            }
        });

        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, hence the null check
        // before isConnectedOrConnecting.
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            compWebView = (WebView) findViewById(R.id.wv_comp_hw);
            WebSettings webSettings = compWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            compWebView.loadUrl("https://hw.example/showCompatibleHW.php?v=free");
        } else {
            Toast.makeText(this, getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

}
