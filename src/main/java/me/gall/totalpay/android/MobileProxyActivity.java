/*
 * Walks a buyer through paying with a second phone that runs a proxy app, in four steps that each
 * change which layouts, captions, progress image and QR code are visible. Step 1 shows the order
 * and starts a background request for a random code. Step 2 shows a QR code for downloading the
 * proxy app. Step 3 shows a QR code holding the order and the random code as JSON, and step 4
 * appears when server validation fails. Background threads never touch views: they post messages
 * to a main-looper Handler, and this activity serves that Handler in handleMessage.
 */
package me.gall.totalpay.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import me.gall.totalpay.android.logstore.LogUtil;
import me.gall.totalpay.android.ui.LoadingDialog;
import me.gall.totalpay.android.ui.MessageDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileProxyActivity extends Activity implements Handler.Callback,
		View.OnClickListener {
	/**
	 * Set to true whenever a result callback has gone to the pay listener; onDestroy reads it so
	 * that it sends no cancel after an outcome was already reported.
	 */
	private boolean paymentFinished = false;
	/**
	 * Current step, 1 to 4. showStep writes it, and onClick and onResume read it to decide which
	 * buttons act and which step to redraw.
	 */
	private int step = 1;

	/**
	 * Message codes for mHandler; the four step codes map to showStep(1) through showStep(4) in
	 * handleMessage.
	 */
	private static final int HANDLE_SHOW_PROCESS = 1;
	private static final int HANDLE_DISMISS_PROCESS = 2;
	private static final int HANDLE_PERFORM_STEP_1 = 3;
	private static final int HANDLE_PERFORM_STEP_2 = 4;
	private static final int HANDLE_PERFORM_STEP_3 = 5;
	private static final int HANDLE_PERFORM_STEP_4 = 6;
	private static final int HANDLE_SHOW_TOAST = 7;

	private LoadingDialog loadingDialog;

	private TextView introMsgLabel;
	private TextView introMsg;
	private TextView introProductLabel;
	private TextView introProduct;
	private TextView introPriceLabel;
	private TextView introPrice;

	private ViewGroup msgLayout;
	private ViewGroup picLayout;
	private ViewGroup primaryButtonLayout;
	private ViewGroup validateButtonsLayout;

	private Button primaryButton;
	private Button backButton;
	private Button validateButton;
	private Button closeButton;
	private ImageView codeImage;
	private ImageView introImage;
	private TextView codeIntro;
	private String description;
	private String product;
	private int price;
	/**
	 * Written by the background request in fetchRandomCode and polled by the waiting thread in
	 * step 3; volatile so the polling thread sees a write made on another thread.
	 */
	private volatile String randomCode;

	/**
	 * Set when the user is sent to the system network settings, so onResume knows to recheck
	 * connectivity and redraw the current step.
	 */
	private boolean awaitingNetworkSettings = false;

	/**
	 * Bound to the main looper with this activity as its callback, and created in onCreate; the
	 * show, dismiss and toast helpers do nothing while it is null.
	 */
	private Handler mHandler;

	/**
	 * Records the step and reconfigures the one inflated layout for it. The FileNotFoundException
	 * catches come from Util's lookups of resources by name; a failed lookup leaves the rest of
	 * that step's views unchanged.
	 */
	private void showStep(int step) {

		this.step = step;

		switch (step) {
		case (1):
			try {
				// Starts the random-code request before the layout is switched, so it can run
				// while the user reads the order; the result arrives later in randomCode.
				fetchRandomCode();
				msgLayout.setVisibility(View.VISIBLE);
				primaryButtonLayout.setVisibility(View.VISIBLE);
				picLayout.setVisibility(View.GONE);
				validateButtonsLayout.setVisibility(View.GONE);

				introImage
						.setImageResource(Util
								.getDrawableIdentifier(
										this,
										"tp_mobileproxy_jindutiao_1"));
				// The description and product rows are filled only when the intent supplied them;
				// otherwise they keep the layout's defaults.
				if (description != null) {
					introMsgLabel.setText(this.getString(Util
							.getStringIdentifier(this,
									"tp_label_description")));
					introMsg.setText(description);
				}
				if (product != null) {
					introProductLabel.setText(this.getString(Util
							.getStringIdentifier(this,
									"tp_label_product")));
					introProduct.setText(product);
				}

				introPriceLabel.setText(this.getString(Util
						.getStringIdentifier(this, "tp_label_price")));
				// price stays the int taken from the intent; Util.convertPriceIntoString formats
				// it and the unit string is appended.
				introPrice.setText((Util.convertPriceIntoString(price))
						+ this.getString(Util.getStringIdentifier(this,
								"tp_label_price_unit")));

				primaryButton.setText(this.getString(Util.getStringIdentifier(
						this, "tp_proxypay_btn_useit")));

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			break;
		case (2):
			try {
				msgLayout.setVisibility(View.GONE);
				primaryButtonLayout.setVisibility(View.VISIBLE);
				picLayout.setVisibility(View.VISIBLE);
				validateButtonsLayout.setVisibility(View.GONE);
				introImage
						.setImageResource(Util
								.getDrawableIdentifier(
										this,
										"tp_mobileproxy_jindutiao_2"));
				Bitmap chargesCodeBitmap;
				try {
					// Picks the test or the release package of the proxy app from
					// TotalPayManager's test-mode flag; the QR code encodes this download link.
					String proxyPath = "https://portal.vendor.example/minisite/pay/totalpay-android-mobile-proxy"
							+ (TotalPayManager.isTestMode(this) ? "-test.apk"
									: ".apk");
					chargesCodeBitmap = createQrBitmap(proxyPath);
					codeImage.setImageBitmap(chargesCodeBitmap);
				} catch (WriterException e) {
					e.printStackTrace();
				}

				codeIntro.setText(this.getString(Util.getStringIdentifier(this,
						"tp_proxypay_msg_download_app")));
				primaryButton.setText(this.getString(Util.getStringIdentifier(
						this, "tp_proxypay_btn_already_installed")));

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			break;
		case (3):
			try {
				msgLayout.setVisibility(View.GONE);
				primaryButtonLayout.setVisibility(View.GONE);
				picLayout.setVisibility(View.VISIBLE);
				validateButtonsLayout.setVisibility(View.VISIBLE);
				introImage
						.setImageResource(Util
								.getDrawableIdentifier(
										this,
										"tp_mobileproxy_jindutiao_3"));
				codeImage.setVisibility(View.VISIBLE);
				Bitmap chargesCodeBitmap;

				codeIntro.setText(this.getString(Util.getStringIdentifier(this,
						"tp_proxypay_msg_get_shortcode")));
				backButton.setText(this.getString(Util.getStringIdentifier(this,
						"tp_proxypay_btn_back")));
				validateButton.setText(this.getString(Util.getStringIdentifier(
						this, "tp_proxypay_btn_validate")));

				// The order QR code cannot be built without the random code, so the step is put
				// off. Offline, it goes straight to the network dialog; otherwise a loader is
				// shown while a thread waits.
				if (randomCode == null) {
					if (!Util.isConnectedOrConnecting(this)) {
						showToast("not connected");
						showNetworkError();
						return;
					} else {
						showProcess("正在连接服务器，请稍候。。。");
						// wait up to 10 seconds for the random code request, off the UI thread;
						// then step 3 is shown again with the code, or the network error
						new Thread() {

							@Override
							public void run() {
								// timeout falls 10000, 9000, and so on down to 0, so there are at
								// most ten one-second sleeps, and the loop exits early once
								// randomCode is set.
								int timeout = 10000;
								while (randomCode == null && timeout > 0) {
									timeout -= 1000;
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								// The dismiss is queued before the result message, so the loader
								// is gone when step 3 or the dialog appears.
								dismissProcess();
								if (randomCode != null) {
									// Re-entering step 3 through the handler runs on the main
									// thread, and this time it passes the null check.
									mHandler.sendEmptyMessage(HANDLE_PERFORM_STEP_3);
								} else {
									// The dialog has to be built on the main thread, so the call
									// is posted instead of made directly.
									mHandler.post(new Runnable() {

										@Override
										public void run() {
											showNetworkError();
										}
									});
								}
							}
						}.start();
						return;
					}
				}
				// The order QR code carries price, product name, description, random code and
				// channel id; a JSONException is only printed, and the fields added before it stay
				// in the object.
				JSONObject json = new JSONObject();
				try {
					json.put("price", price);
					json.put("productName", product);
					json.put("text", description);
					json.put("randomCode", randomCode);
					json.put("cid", TotalPayManager.getChannelId(this));
					LogUtil.debug(
							Util.getLogName(MobileProxyActivity.class),
							"bar code content:"
									+ json.toString());
				} catch (JSONException e) {
					e.printStackTrace();

				}

				try {
					// If encoding fails, the image view keeps whatever bitmap it had before.
					chargesCodeBitmap = createQrBitmap(json.toString());
					codeImage.setImageBitmap(chargesCodeBitmap);
				} catch (WriterException e) {
					e.printStackTrace();
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			break;
		case (4):
			try {
				msgLayout.setVisibility(View.GONE);
				primaryButtonLayout.setVisibility(View.GONE);
				picLayout.setVisibility(View.VISIBLE);
				validateButtonsLayout.setVisibility(View.VISIBLE);
				// With the code image hidden, only the failure text and the retry buttons remain.
				codeImage.setVisibility(View.GONE);
				introImage
						.setImageResource(Util
								.getDrawableIdentifier(
										this,
										"tp_mobileproxy_jindutiao_4"));

				// The failure message resource is parsed as HTML, so it can carry markup.
				codeIntro
						.setText(Html.fromHtml(getString(Util.getStringIdentifier(
								this, "tp_proxypay_msg_buy_failed"))));

				backButton.setText(this.getString(Util.getStringIdentifier(this,
						"tp_proxypay_btn_pay_again")));
				validateButton
						.setText(this.getString(Util.getStringIdentifier(this,
								"tp_proxypay_btn_invalidate_again")));

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			break;
		default:

			break;
		}

	}

	/**
	 * Dialog requests go through mHandler, with the text in obj, so background threads can call
	 * this while the dialog itself is handled on the main thread.
	 */
	private void showProcess(String msg) {
		if (mHandler != null) {
			Message message = new Message();
			message.obj = msg;
			message.what = HANDLE_SHOW_PROCESS;
			mHandler.sendMessage(message);
		}
	}

	private void showToast(String msg) {
		if (mHandler != null) {
			Message message = new Message();
			message.obj = msg;
			message.what = HANDLE_SHOW_TOAST;
			mHandler.sendMessage(message);
		}
	}

	/**
	 * Encodes content as a 600 by 600 QR matrix and paints the set modules; unset pixels stay 0,
	 * which is transparent in ARGB_8888. Returns null if the charset conversion throws.
	 */
	private Bitmap createQrBitmap(String content) throws WriterException {
		// 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,以防模糊导致识别失败
		Bitmap bitmap = null;
		try {
			// Reads the UTF-8 bytes back as ISO-8859-1, one char per byte, so that with the
			// writer's default ISO-8859-1 byte encoding the QR code holds the original UTF-8 bytes
			// of multibyte text.
			String latin1Content = new String(content.getBytes("UTF-8"), "iso-8859-1");
			BitMatrix matrix = new MultiFormatWriter().encode(latin1Content,
					BarcodeFormat.QR_CODE, 600, 600);

			int width = matrix.getWidth();
			int height = matrix.getHeight();

			// 二维矩阵转为一维像素数组,也就是一直横着排了
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					if (matrix.get(x, y)) {
						// Set modules become opaque blue. The index y * width + x lays the rows
						// end to end: module (3, 2) in a 600-wide matrix goes to index 1203.
						pixels[y * width + x] = 0xff0000ff;
					}
				}
			}

			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Inflates the layout by name and binds each widget by its resource name; it has to run before
	 * showStep, which uses these fields. All four buttons share this activity as their click
	 * listener, and onClick tells them apart by identity.
	 */
	private void initViews() {
		try {
			ViewGroup container = (ViewGroup) Util.inflateView(this,
					"tp_layout_mobileproxy_intro");
			this.setContentView(container);
			introMsgLabel = (TextView) Util.findViewByName(this, container,
					"tp_intro_msg_label");
			introMsg = (TextView) Util.findViewByName(this, container,
					"tp_intro_msg");
			introProductLabel = (TextView) Util.findViewByName(this, container,
					"tp_intro_product_label");
			introProduct = (TextView) Util.findViewByName(this, container,
					"tp_intro_product");
			introPriceLabel = (TextView) Util.findViewByName(this, container,
					"tp_intro_price_label");
			introPrice = (TextView) Util.findViewByName(this, container,
					"tp_intro_price");

			primaryButtonLayout = (ViewGroup) Util.findViewByName(this, container,
					"tp_mobilepay_btn1_layout");
			validateButtonsLayout = (ViewGroup) Util.findViewByName(this, container,
					"tp_mobilepay_btn2_layout");
			msgLayout = (ViewGroup) Util.findViewByName(this, container,
					"tp_proxypay_msg_layout");
			picLayout = (ViewGroup) Util.findViewByName(this, container,
					"tp_proxypay_pic_layout");
			primaryButton = (Button) Util.findViewByName(this, container,
					"tp_mobilepay_btn_1");
			backButton = (Button) Util.findViewByName(this, container,
					"tp_mobilepay_btn_2_1");
			validateButton = (Button) Util.findViewByName(this, container,
					"tp_mobilepay_btn_2_2");
			closeButton = (Button) Util.findViewByName(this, container,
					"tp_mobileproxy_close_btn");
			primaryButton.setOnClickListener(this);
			backButton.setOnClickListener(this);
			validateButton.setOnClickListener(this);
			closeButton.setOnClickListener(this);

			codeImage = (ImageView) Util.findViewByName(this, container,
					"tp_proxypay_code_img");
			codeIntro = (TextView) Util.findViewByName(this, container,
					"tp_proxypay_code_intro");
			introImage = (ImageView) Util.findViewByName(this, container,
					"tp_proxypay_intro_img");

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Asks the server, on a pool thread, whether the order tied to randomCode was paid. A cliState
	 * of 1 reports success with the server's paymentActAmt and closes the activity; any other
	 * state, a non-200 status or any exception shows step 4.
	 */
	private void verifyOrder() {
		if (!Util.isConnectedOrConnecting(this)) {
			showNetworkError();
			return;
		}

		showProcess("正在验证请稍候。。。");

		Util.executeTask(new Runnable() {

			@Override
			public void run() {
				URL url;
				HttpURLConnection urlConnection = null;
				try {
					String requestPath = ChannelSync
							.getServerUrl(MobileProxyActivity.this)
							+ "mobileProxy/" + randomCode + "/order";
					url = new URL(requestPath);
					LogUtil.debug(Util.getLogName(TotalPayManager.class),
							"URL:" + url.toString());
					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setConnectTimeout(10000);
					urlConnection.connect();
					int response = urlConnection.getResponseCode();
					LogUtil.debug(Util.getLogName(getClass()), "RESPONSE:"
							+ response);
					// Hides the loader as soon as a response code is in, before the body is read.
					dismissProcess();
					if (response == 200) {
						String json = Util.consumeStream(urlConnection
								.getInputStream());
						JSONObject jsonObject = new JSONObject(json);
						if (jsonObject.getInt("cliState") == 1) {
							dismissProcess();
							showToast("购买成功");
							if (TotalPayManager.getPayListener() != null) {
								int paymentActAmt = jsonObject
										.getInt("paymentActAmt");
								LogUtil.debug(Util.getLogName(getClass()),
										"paymentActAmt:" + paymentActAmt);
								TotalPayManager.getPayListener().onComplete(
										paymentActAmt);
								// Marks the outcome as delivered before finishing, so onDestroy
								// adds no cancel.
								paymentFinished = true;
							}
							MobileProxyActivity.this.finish();
						} else {

							dismissProcess();
							// The UI change is posted because this code runs on a pool thread.
							mHandler.sendEmptyMessage(HANDLE_PERFORM_STEP_4);
						}

					} else {
						dismissProcess();
						mHandler.sendEmptyMessage(HANDLE_PERFORM_STEP_4);
					}

				} catch (Exception e) {
					dismissProcess();
					mHandler.sendEmptyMessage(HANDLE_PERFORM_STEP_4);
					LogUtil.debug(Util.getLogName(getClass()), "Network problem:" + e);
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			}
		});
	}

	private void dismissProcess() {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(HANDLE_DISMISS_PROCESS);
		}
	}

	/**
	 * Builds a JSON body from the channel id, the device id and the price, logs it and returns it;
	 * a JSONException leaves the object partly filled.
	 */
	private JSONObject buildShortCodeRequest() {

		JSONObject json = new JSONObject();
		try {
			json.put("cid", TotalPayManager.getChannelId(this));
			json.put("uid", Util.getDeviceUniqueID(this));
			json.put("paymentamt", price);
			json.put("productname", Util.getDeviceUniqueID(this));
			json.put("producttype", Util.getDeviceUniqueID(this));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		LogUtil.debug(Util.getLogName(getClass()), "generateShortCodeRequestJson:" + json.toString());
		return json;

	}

	/**
	 * Shows a non-cancelable dialog that either opens the system wireless settings or cancels the
	 * payment and finishes. Choosing settings sets awaitingNetworkSettings, so onResume rechecks
	 * the network on return.
	 */
	private void showNetworkError() {
		final MessageDialog dialog = MessageDialog.getInstance(this);
		dialog.setMessage("无法连接网络，请检查您的网络设置");
		dialog.setTitle("无网络");
		dialog.setLeftButton("设置网络", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				awaitingNetworkSettings = true;
				Intent intent = new Intent();
				// Above API level 10 it uses the public wireless-settings action; older versions
				// target the settings component directly with a VIEW action.
				if (Build.VERSION.SDK_INT > 10) {
					intent = new Intent("android.settings.WIRELESS_SETTINGS");
				} else {
					ComponentName comp = new ComponentName("com.android.settings",
							"com.android.settings.WirelessSettings");
					intent = new Intent();
					intent.setComponent(comp);
					intent.setAction("android.intent.action.VIEW");
				}
				startActivity(intent);
			}
		});
		dialog.setRightButton("取消", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (TotalPayManager.getPayListener() != null) {
					TotalPayManager.getPayListener().onCancel();
					paymentFinished = true;
				}
				MobileProxyActivity.this.finish();
				return;
			}
		});
		dialog.setCancelable(false);
		dialog.show();
		LogUtil.debug(Util.getLogName(getClass()), "SHOW_CONNECT_DIALOG");
	}

	/**
	 * Requests a fresh code on a pool thread, and the response body becomes randomCode. A non-200
	 * status reports a failure with an empty PaymentDetail and closes the activity; an exception
	 * only shows a toast, leaving randomCode null so that step 3's wait ends in the network
	 * dialog.
	 */
	private void fetchRandomCode() {

		if (!Util.isConnectedOrConnecting(this)) {
			showNetworkError();
		} else {
			Util.executeTask(new Thread() {
				URL url;
				HttpURLConnection urlConnection;

				@Override
				public void run() {
					try {
						String requestPath = ChannelSync
								.getServerUrl(MobileProxyActivity.this)
								+ "mobileProxy/randomCode";
						url = new URL(requestPath);
						LogUtil.debug(Util.getLogName(TotalPayManager.class),
								"URL:" + url.toString());
						urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setRequestMethod("GET");
						urlConnection.setConnectTimeout(10000);
						// Connecting and reading each time out after 10 seconds, the same span
						// step 3 waits for the code.
						urlConnection.setReadTimeout(10000);
						urlConnection.connect();

						int response = urlConnection.getResponseCode();
						LogUtil.debug(Util.getLogName(getClass()),
								"RESPONSE:" + response);
						if (response == 200) {
							randomCode = Util.consumeStream(urlConnection
									.getInputStream());

						} else {
							Message message = new Message();
							message.obj = "购买失败，服务器出现异常";

							message.what = HANDLE_SHOW_TOAST;
							mHandler.sendMessage(message);
							if (TotalPayManager.getPayListener() != null) {
								PaymentDetail paymentDetail = new PaymentDetail(
										new JSONObject(), 0);
								TotalPayManager.getPayListener().onFail(
										"购买失败，服务器出现异常", paymentDetail);
								paymentFinished = true;
							}
							MobileProxyActivity.this.finish();
						}

					} catch (Exception e) {
						Message message = new Message();
						message.obj = "购买失败，网络异常";

						message.what = HANDLE_SHOW_TOAST;
						mHandler.sendMessage(message);
						LogUtil.debug(Util.getLogName(getClass()), "Network problem:" + e);
					} finally {
						if (urlConnection != null) {
							urlConnection.disconnect();
						}
					}
				}
			});
		}

	}

	/**
	 * Runs on the main looper and carries out each UI request posted by the helpers and background
	 * threads. Returning false lets the Handler's own handleMessage run afterwards.
	 */
	@Override
	public boolean handleMessage(Message msg) {

		switch (msg.what) {
		case HANDLE_SHOW_PROCESS:
			// The loading dialog is created once and reused; a null text falls back to a default
			// wait message.
			if (loadingDialog == null) {
				loadingDialog = new LoadingDialog(MobileProxyActivity.this);
				loadingDialog.setCancelable(false);
			}
			loadingDialog.setMessage((String) (msg.obj == null ? "请稍候" : msg.obj));
			loadingDialog.show();
			break;
		case HANDLE_DISMISS_PROCESS:
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			break;
		case HANDLE_SHOW_TOAST:
			if (msg.obj != null) {
				Toast.makeText(MobileProxyActivity.this, (String) msg.obj,
						Toast.LENGTH_LONG).show();
			}
			break;
		case (HANDLE_PERFORM_STEP_1):
			showStep(1);
			break;
		case (HANDLE_PERFORM_STEP_2):
			showStep(2);
			break;
		case (HANDLE_PERFORM_STEP_3):
			showStep(3);
			break;
		case (HANDLE_PERFORM_STEP_4):
			showStep(4);
			break;

		}
		return false;

	}

	/**
	 * Close always cancels and finishes. Other buttons act by step: primary moves step 1 to 2 and
	 * 2 to 3, back goes to step 2 from 3 and to step 3 from 4, and validate calls verifyOrder in
	 * steps 3 and 4.
	 */
	@Override
	public void onClick(View view) {
		if (view == closeButton) {
			Toast.makeText(this, "计费取消", Toast.LENGTH_LONG).show();
			if (TotalPayManager.getPayListener() != null) {
				TotalPayManager.getPayListener().onCancel();
				paymentFinished = true;
			}
			MobileProxyActivity.this.finish();
		} else {
			switch (step) {
			case (1):
				if (view == primaryButton) {
					showStep(2);
				}
				break;
			case (2):
				if (view == primaryButton) {
					showStep(3);
				}
				break;
			case (3):
				if (view == backButton) {
					showStep(2);
				} else if (view == validateButton) {
					verifyOrder();
				}
				break;
			case (4):
				if (view == backButton) {
					showStep(3);
				} else if (view == validateButton) {
					verifyOrder();
				}
				break;

			}
		}

	}

	/**
	 * Reads PRICE (default 0), PRODUCT and TEXT from the intent, builds the handler, binds the
	 * views and shows step 1 before calling super. The window is then sized to 90% of the screen
	 * width and 75% of its height, with no dimming and no background; a 1080 by 1920 screen gives
	 * 972 by 1440.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView, which initViews calls.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent param = this.getIntent();
		price = param.getIntExtra("PRICE", 0);
		product = param.getStringExtra("PRODUCT");
		description = param.getStringExtra("TEXT");
		mHandler = new Handler(Looper.getMainLooper(), this);
		randomCode = null;
		paymentFinished = false;
		initViews();
		showStep(1);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Display display = getWindowManager().getDefaultDisplay();
		WindowManager.LayoutParams attributes = getWindow().getAttributes();
		double screenHeight = display.getHeight();
		attributes.height = (int) (screenHeight * 0.75);
		double screenWidth = display.getWidth();
		attributes.width = (int) (screenWidth * 0.90);
		attributes.alpha = 1.0f;
		attributes.dimAmount = 0.0f;
		this.getWindow().setAttributes(attributes);
		this.getWindow().setBackgroundDrawable(null);

	};

	/**
	 * Any exit without a reported result, such as the system finishing the activity, reaches the
	 * listener here as a cancel; the flag is set first so that a repeat cannot send a second
	 * cancel.
	 */
	@Override
	protected void onDestroy() {
		// only process callback when payment is not finished
		if (!paymentFinished && TotalPayManager.getPayListener() != null) {
			paymentFinished = true;
			TotalPayManager.getPayListener().onCancel();
		}

		super.onDestroy();
	}

	/**
	 * The back key is consumed and replaced by a confirmation dialog; confirming cancels the
	 * payment and finishes, and other keys get the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			final MessageDialog dialog = MessageDialog
					.getInstance(MobileProxyActivity.this);
			dialog.setMessage("确定退出吗？");
			dialog.setTitle("提示");
			dialog.setLeftButton("确定", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (TotalPayManager.getPayListener() != null) {
						TotalPayManager.getPayListener().onCancel();
						paymentFinished = true;
					}
					MobileProxyActivity.this.finish();
				}
			});
			dialog.setRightButton("取消", new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			dialog.setCancelable(false);
			dialog.show();
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	/**
	 * Acts only after a trip to network settings. If still offline, it shows the dialog again;
	 * otherwise it rebuilds the current step, which for step 1 starts a new random-code request.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (awaitingNetworkSettings) {
			awaitingNetworkSettings = false;
			if (!Util.isConnectedOrConnecting(this)) {
				showNetworkError();
			} else {
				dismissProcess();
				showStep(step);
			}
		} else {
			LogUtil.debug(Util.getLogName(getClass()),
					"No need to check network.");
		}
	}
}
