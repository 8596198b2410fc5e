/*
 * Sells or restores the full_version in-app product. onCreate binds to the store's billing
 * service. When the connection arrives, it first scans owned purchases for a restore. If
 * GlobalState still reports no purchase, it fetches the product details and launches the buy flow
 * with request code 1001. The result returns through onActivityResult, which records the purchase
 * in GlobalState and closes the activity.
 */
package billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.alnevo.btbutfree.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import state.GlobalState;

public class BillingActivity extends AppCompatActivity {
	
	private GlobalState appState;
	
	/**
	 * Set only between onServiceConnected and onServiceDisconnected, so onDestroy can use a
	 * non-null value as the sign that a binding is live.
	 */
	IInAppBillingService billingService;
	ServiceConnection serviceConnection;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // 1001 matches the request code passed to startIntentSenderForResult below, so only the
	    // buy flow's result is parsed; every other result just reaches finish.
	    if (requestCode == 1001)
	    {
	        int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
	        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
	        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

	        // A cancelled or failed buy skips parsing and leaves the stored flag untouched, but
	        // the activity still closes at finish below.
	        if (resultCode == RESULT_OK) {
	                JSONObject jo;
					try {
						jo = new JSONObject(purchaseData);
						String productId = jo.getString("productId");
		                // The flag is set only for the exact productId full_version, while the
		                // thank-you toast shows for any purchase data that parses.
		                if(productId.equals("full_version"))
	                	    appState.setPurchDone();
		                Toast.makeText(this, getString(R.string.thank_you), Toast.LENGTH_LONG).show();
					} catch (JSONException e) {
						Toast.makeText(this, "Failed to parse purchase data.", Toast.LENGTH_LONG).show();
						e.printStackTrace();
					}
	        }
	    }
	    finish();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		appState = ((GlobalState)this.getApplicationContext());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_billing);
		
		serviceConnection = new ServiceConnection()
		{
		    @Override
		    public void onServiceDisconnected(ComponentName name)
		    {
		        billingService = null;
		    }
		
		    @Override
		    public void onServiceConnected(ComponentName name, IBinder service)
		    {
		        //Initialize the in-app billing service here...
		    	billingService = IInAppBillingService.Stub.asInterface(service);

		    	//First, we check if the user has already purchased the Full Version (in case it is a restore)
			    Bundle ownedItems;
			    	try {
				        // API version 3, type inapp and a null continuation token ask for the
				        // first page of owned in-app purchases.
				        ownedItems = billingService
				                .getPurchases(3, getPackageName(), "inapp", null);
				        
				        int responseCode = ownedItems.getInt("RESPONSE_CODE");
				        // Any code other than 0 skips the restore scan and falls through to the
				        // purchase check below.
				        if (responseCode == 0) {
				          ArrayList<String> ownedSkus = ownedItems
				                  .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				          ArrayList<String> purchaseDataList = ownedItems
				                  .getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				          ArrayList<String> signatureList = ownedItems
				                  .getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				          String continuationToken = ownedItems
				                  .getString("INAPP_CONTINUATION_TOKEN");
				          // The three lists are parallel: index i in each describes the same
				          // purchase, so the SKU at i identifies purchaseData at i.
				          for (int i = 0; i < purchaseDataList.size(); ++i) {
				            String purchaseData = purchaseDataList.get(i);
				            String signature = signatureList.get(i);
				            String sku = ownedSkus.get(i);
				            //Then, we got a restore
				            if(sku.equals("full_version")) {
				            	appState.setPurchDone();
		                        Toast.makeText(BillingActivity.this, getString(R.string.restored_full_version), Toast.LENGTH_SHORT).show();
		                        // finish only schedules the close, so the rest of this callback
		                        // still runs, and the check below reads the flag just set.
		                        finish();
				            }
				          }
				        }
			    	}   	
			        catch (Exception e) {
			        }
			    
			    //If the Full Version has not been purchased yet, start the purchase flow.
		    	if(!appState.isPurchDone()) {
			        ArrayList<String> skuList = new ArrayList<String> ();
			        skuList.add("full_version");
			        Bundle querySkus = new Bundle();
			        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
					
			        try {
			        	// Asks for details of full_version alone; each entry of DETAILS_LIST is
			        	// one product as a JSON string.
			        	Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
	
			        	int response = skuDetails.getInt("RESPONSE_CODE");
			        	if (response == 0) {
			        	   @SuppressWarnings("unused")
						ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
			        	   new StringBuilder("response ")
			        	       .append(responseList.toString());
			        	   for (String thisResponse : responseList) {
			        	       JSONObject object = new JSONObject(thisResponse);
			        	       String sku = object.getString("productId");
			        	       @SuppressWarnings("unused")
							   String price = object.getString("price");
			        	       if (sku.equals("full_version")) {
			        	          Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), sku, "inapp", "");
			        	          PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			        	          // Request code 1001 ties this launch to the check in
			        	          // onActivityResult, where the purchase outcome is handled.
			        	          startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
			        	       }
			        	   }
			        	}
			        	else {
			        		new StringBuilder("response ")
			        	    .append(Integer.toString(response));
			        	}
			        } catch (Exception e) {
		       		   new StringBuilder("exception billing ").append(e.toString());
			        }
		      }
		        	
		        	
		    }
		};
		
		// setPackage makes the bind intent explicit, which bindService requires on newer Android
		// versions; BIND_AUTO_CREATE starts the service if it is not running.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
	    // Unbinds only when a connection was delivered and not since lost.
	    if (billingService != null)
	        unbindService(serviceConnection);
	}
}
