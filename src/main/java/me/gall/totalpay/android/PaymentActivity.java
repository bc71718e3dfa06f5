/*
 * onCreate reads the PRICE, MERCHANTORDERID, PRODUCT and TEXT extras and fills a layout looked up
 * by resource name. Either button finishes the activity. The pay button first runs pay(), which
 * finds the billing point, charges it, reports the result and tells the listener. The
 * paymentFinished flag links pay() and onDestroy(), so the listener hears a cancel only when pay()
 * never ran.
 */
package me.gall.totalpay.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileNotFoundException;

import me.gall.totalpay.android.TotalPayManager.TotalPayListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payment screen pay opens when there is no mobile proxy: shows the product, price and note,
 * charges the billing point of that price (charges config) through the carrier, and reports the
 * result to the listener and to the result uploader. Leaving it unpaid is a cancel.
 */
public class PaymentActivity extends Activity implements View.OnClickListener {

	private boolean paymentFinished = false;
	private int price;
	private String merchantOrderId;
	private Button payButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Intent param = getIntent();
		// A missing PRICE extra gives 0, which then matches only a billing point priced 0.
		price = param.getIntExtra("PRICE", 0);
		merchantOrderId = param.getStringExtra("MERCHANTORDERID");
		// A missing layout, view id or string throws FileNotFoundException here. Setup stops at
		// that point, the trace is printed, and the activity stays open.
		try {
			View container = Util.inflateView(this, "tp_layout_multipay");
			setContentView(container);
			((TextView) Util.findViewByName(this, container, "tp_intro_product"))
					.setText(param.getStringExtra("PRODUCT"));
			((TextView) Util.findViewByName(this, container, "tp_intro_price"))
					.setText(Util.convertPriceIntoString(price)
							+ getString(Util.getStringIdentifier(this, "tp_label_price_unit")));
			((TextView) Util.findViewByName(this, container, "tp_intro_msg"))
					.setText(param.getStringExtra("TEXT"));
			payButton = (Button) Util.findViewByName(this, container, "tp_pay_btn");
			payButton.setOnClickListener(this);
			Util.findViewByName(this, container, "tp_cancel_btn").setOnClickListener(this);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		// pay() runs to its end on this thread before finish() is called.
		if (view == payButton) {
			pay();
		}
		finish();
	}

	/** The billing point of the price in the charges config, or null when it has none. */
	private PaymentDetail findBillingPoint() {
		try {
			// The whole charges config is parsed as a JSON array, and the first entry with this
			// price wins, as a mode-0 detail. A missing config or bad JSON gives null.
			JSONArray points = new JSONArray(Util.consumeStream(ConfigUpdater.getInstance(this)
					.openConfigStream(ConfigUpdater.CHARGES_CONF_FILE)));
			for (int i = 0; i < points.length(); i++) {
				if (points.getJSONObject(i).getInt("price") == price) {
					return new PaymentDetail(points.getJSONObject(i), 0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void pay() {
		// The flag is set before charging, so onDestroy reports no cancel even when no billing
		// point is found or the charge fails.
		paymentFinished = true;
		TotalPayListener listener = TotalPayManager.getPayListener();
		PaymentDetail detail = findBillingPoint();
		// Without a billing point nothing is charged, and paid stays false.
		boolean paid = detail != null && CarrierBilling.charge(this, detail);
		if (detail != null) {
			try {
				// Result code "0" means paid and "1" means failed with OTHER_PROBLEM. A missing
				// merchant order id is sent as an empty string.
				JSONObject paymentRes = new JSONObject().put("orderid",
						merchantOrderId == null ? "" : merchantOrderId);
				PaymentResultUploader.getInstance(this).reportChargesResult(paid ? "0" : "1", detail,
						paymentRes, paid ? null : TotalPayListener.OTHER_PROBLEM);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (listener != null) {
			if (paid) {
				listener.onSuccess(detail);
			} else {
				listener.onFail(TotalPayListener.OTHER_PROBLEM, detail);
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (!paymentFinished && TotalPayManager.getPayListener() != null) {
			paymentFinished = true;
			TotalPayManager.getPayListener().onCancel();
		}
		super.onDestroy();
	}
}
