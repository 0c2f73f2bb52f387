/*
 * Lets the user type a barcode or pick one from a list of recent ones, then either opens the price
 * comparison screen or, when launched with a "from" extra of 35, posts the barcode to the server
 * and adds the returned goods to a shopping plan. Typed searches are checked for length and
 * written to barcode history before dispatch. The recent list lives in the inner Recent set and is
 * mirrored in an ArrayAdapter with the newest entry first. The set is loaded from a private file
 * in onCreate and written back in onPause. The shared barcode field carries the chosen value from
 * input or list to whichever branch runs.
 */
package com.albetra.compare;

import a_vcard.android.text.TextUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.Mobi.fmutils.FMutils;
import com.android.Mobi.fmutils.FMutilsError;
import com.android.Mobi.fmutils.Listener;
import com.android.Mobi.fmutils.RequestQueue;
import com.android.Mobi.fmutils.request.JsonObjectRequest;
import com.android.Mobi.fmutils.toolbox.BitmapLoader;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.FMHistoryBarcodeEntity;
import com.albetra.entity.FMShoppingPlanDetailEntity;
import com.albetra.entity.Location;
import com.albetra.mine.history.FMHistoryBarcodeManager;
import com.albetra.parity.FMComparePriceActivity;
import com.albetra.plan.FMShoppingPlanManager;
import com.albetra.util.FMStatisticsManager;
import com.albetra.view.FMToast;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FMInputBarcodeActivity extends Activity implements View.OnClickListener {
	private EditText input;
	private BitmapLoader loader;

	/**
	 * Holds the recent barcodes in memory; it is the source of truth for the saved file, while the
	 * adapter only mirrors it for display.
	 */
	private final Recent recent = new Recent();
	private ArrayAdapter<String> recentAdapter;
	private ListView barcodeList;
	/**
	 * Plan id taken from the intent only in the from == 35 case; it stays 0 otherwise and is used
	 * only when building plan detail entries.
	 */
	private int id;
	private int from;
	private RequestQueue mQueue;
	/**
	 * Set by searchBarcode or a list tap just before httpPlanPost or startFMComparePriceActivity
	 * reads it, so those methods depend on this field being assigned first.
	 */
	private String barcode;
	/**
	 * Both coordinates stay 0.0 when the application has no location, and are sent that way in the
	 * plan request.
	 */
	private double longitude;
	private double latitude;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.input_barcode);
		mQueue = FMutils.newRequestQueue(this);
		loader = FmTmApplication.getInstance().getLoader();
		FmTmApplication.getInstance().addActivity(this);
		RelativeLayout main = (RelativeLayout) findViewById(R.id.main);
		// Forces the root layout to the screen size the application reports, rather than leaving
		// it to the layout file.
		android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
				FmTmApplication.getInstance().getScreenWidth(), FmTmApplication
						.getInstance().getScreenHeight());
		main.setLayoutParams(params);

		Intent intent = getIntent();
		from = intent.getIntExtra("from", -1);
		if (from == 35) {
			id = intent.getIntExtra("id", 0);
		}

		Button searchBtn = (Button) this.findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(this);

		this.input = (EditText) findViewById(R.id.input);
		this.input.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode,
					KeyEvent event) {
				boolean handled = false;
				// Acting only on the down event keeps one Enter press from searching twice.
				if ((KeyEvent.KEYCODE_ENTER == keyCode)
						&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
					handled = true;
					searchBarcode();
				}
				return handled;
			}
		});

		barcodeList = (ListView) findViewById(R.id.list);
		View footer = getLayoutInflater().inflate(
				R.layout.footer_clear_recent_barcodes, barcodeList, false);
		footer.findViewById(R.id.clear).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clearRecent();
					}
				});
		barcodeList.addFooterView(footer);
		recentAdapter = new adapter(this);
		// Hides the whole list, including the clear footer, whenever the adapter becomes empty,
		// and shows it again once an entry is added.
		recentAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				if (recentAdapter.getCount() == 0) {
					barcodeList.setVisibility(View.GONE);
				} else {
					barcodeList.setVisibility(View.VISIBLE);
				}
			}
		});
		barcodeList.setAdapter(recentAdapter);
		barcodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The footer sits at position getCount(), so taps on it land here and must not be
				// read as an item.
				if (position >= recentAdapter.getCount()) {
					return;
				}
				barcode = recentAdapter.getItem(position);
				if (!TextUtils.isEmpty(barcode)) {
					// Entries equal to the no-barcode placeholder string are skipped.
					if(!barcode.equals(getString(R.string.FMInputBarcodeActivity_no_barcode))){
						if (from == 35) {
							httpPlanPost();
						} else {
							startFMComparePriceActivity();
						}
					}
				}
			}
		});
		loadRecent();
		Location location = FmTmApplication.getInstance().getLocation();
		if (location != null) {
			longitude = location.getLongitude();
			latitude = location.getLatitude();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		recent.save();
	}

	private void startFMComparePriceActivity() {
		Intent intent = new Intent(this, FMComparePriceActivity.class);
		intent.putExtra("barcode", barcode);
		intent.putExtra("from", 23);
		startActivity(intent);
		exit();
	}

	/**
	 * Builds the JSON body by hand: the barcode goes through JSONObject.quote for escaping, the
	 * session is the encrypted barcode, and the coordinates are appended as plain numbers.
	 */
	private void httpPlanPost() {
		FMStatisticsManager.getInstance().setBarcodeTimes();
		String session = FmTmApplication.getInstance().getFMUtil()
				.doEncrypt(barcode);
		String content = "{\"shoppinglist\":1,\"barcode\":" + JSONObject.quote(barcode)
				+ ",\"session\":\"" + session + "\",\"longitude\":"
				+ longitude + ",\"latitude\":" + latitude + "" + "}";

		JsonObjectRequest priceRequest = new JsonObjectRequest(this,
				"barcode", content, FmTmApplication.getInstance()
						.getFMUtil(), new Listener<JSONObject>() {
					@Override
					public void onSuccess(JSONObject response) {
						String goodsName = "";
						String goodsId = "";
						String totalprice = "";
						int length = 0;
						try {
							int resCode = response.getInt("resCode");
							JSONObject resContent = response
									.optJSONObject("resContent");

							if (resContent != null) {
								length = resContent.toString().length();
								goodsName = resContent.optString("goodsName");
								goodsId = resContent.optString("goodsId");
								totalprice = resContent.optString("totalprice");
							}
							if (resCode == 4) {
								response.getString("errmsg");
							}

							// An empty resContent serialises as "{}", which has length 2, so
							// length > 2 requires at least one field; a missing resContent leaves
							// length at 0 and also takes the else branch.
							if (resCode == 0 && length > 2) {
								String filepath = FmTmApplication.getInstance()
										.getFMUtil().getMD5Str(barcode);

								FMHistoryBarcodeEntity ent = new FMHistoryBarcodeEntity(
										0, barcode, goodsName, totalprice,
										filepath, "", -1, goodsId, "", "", "");
								FMHistoryBarcodeManager.getInstance()
										.insertRecord(ent);

								// The price text is the localized price label followed by the
								// server's totalprice string; the entity goes into the in-memory
								// plan list before the database.
								FMShoppingPlanDetailEntity entity = new FMShoppingPlanDetailEntity(
										0, id, goodsName, "", "1",
										getString(R.string.FMCaptureActivity_price) + totalprice,
										goodsId, "", 0);
								FMShoppingPlanManager.getInstance()
										.insertPlanDetail(entity);
								boolean inserted = FMShoppingPlanManager
										.getInstance().insertDBPlanDetail(
												entity);
								// When the database insert fails, the in-memory entry at index 0
								// is removed.
								if (!inserted) {
									FMShoppingPlanManager.getInstance()
											.removePlanDetail(0);
								}

								FMToast.makeText(
										FMInputBarcodeActivity.this,
										getString(R.string.FMCaptureActivity_add_detail),
										Toast.LENGTH_SHORT).show();

								// Signals the capture screen with what = 1 whenever one is
								// registered, both here and when the response cannot be parsed.
								if (FMCaptureActivity.mHandler != null) {
									Message message = new Message();
									message.what = 1;
									FMCaptureActivity.mHandler.sendMessage(message);
								}
								exit();
							} else {
								// Reopens the soft keyboard after 400 ms so the user can retype
								// the barcode right away.
								input.postDelayed(new Runnable() {
									@Override
									public void run() {
										InputMethodManager imm = (InputMethodManager) input
												.getContext().getSystemService(
														Context.INPUT_METHOD_SERVICE);
										imm.showSoftInput(input, 0);
									}
								}, 400);
								FMToast.makeText(
										FMInputBarcodeActivity.this,
										getString(R.string.FMInputBarcodeActivity_no_goods),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							if (FMCaptureActivity.mHandler != null) {
								Message message = new Message();
								message.what = 1;
								FMCaptureActivity.mHandler.sendMessage(message);
							}
							exit();
						}
					}

					@Override
					public void onError(FMutilsError error) {
						super.onError(error);
						Toast.makeText(
								FMInputBarcodeActivity.this,
								getString(R.string.home_offline_mode),
								Toast.LENGTH_SHORT).show();
					}
				});
		priceRequest.setForceUpdate(true);
		mQueue.add(priceRequest);
	}

	private void searchBarcode() {
		// The MD5 of the barcode serves as the history file path, matching what httpPlanPost
		// stores.
		barcode = input.getText().toString();
		String filePath = FmTmApplication.getInstance().getFMUtil()
				.getMD5Str(barcode);
		if (TextUtils.isEmpty(barcode)) {
			FMToast.makeText(
					FMInputBarcodeActivity.this,
					getString(R.string.FMInputBarcodeActivity_please_input_barcode),
					Toast.LENGTH_SHORT).show();
		} else {
			// Barcodes shorter than 8 characters are rejected here, so "1234567" shows the
			// invalid-barcode toast and is neither recorded nor sent.
			if (barcode.length() == 0 || barcode.length() < 8) {
				FMToast.makeText(
						FMInputBarcodeActivity.this,
						getString(R.string.FMInputBarcodeActivity_please_input_ok_barcode),
						Toast.LENGTH_SHORT).show();
			} else {

				FMHistoryBarcodeManager manager = new FMHistoryBarcodeManager();
				FMHistoryBarcodeEntity ent = new FMHistoryBarcodeEntity(0,
						barcode, "", "", filePath, manager.getCurTime(), -1, "",
						"", "", "");
				manager.insertRecord(ent);
				if (from == 35) {
					httpPlanPost();
				} else {
					startFMComparePriceActivity();
				}
				// Runs after the dispatch branch, so the recent list gets only barcodes that
				// passed both checks.
				addRecent(barcode);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search:
		case R.id.searchBtn:
			searchBarcode();
		default:

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The post and the 400 ms delay show the keyboard only after the view has been laid out,
		// since requesting it earlier can fail to open it.
		input.post(new Runnable() {
			@Override
			public void run() {
				input.postDelayed(new Runnable() {
					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) input
								.getContext().getSystemService(
										Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(input, 0);
					}
				}, 400);
			}
		});
	}

	private void exit() {
		FmTmApplication.getInstance().exit(this);
	}

	@Override
	public void onDestroy() {
		// Stops the activity's own request queue so pending plan requests no longer deliver to
		// this screen.
		mQueue.stop();
		super.onDestroy();
	}

	/**
	 * Inserting each entry at index 0 reverses the set's insertion order: a saved set [A, B, C]
	 * becomes [C, B, A], newest first.
	 */
	private void loadRecent() {
		recent.load();
		Set<String> gtins = recent.get();
		for (String gtin : gtins) {
			recentAdapter.insert(gtin, 0);
		}
		recentAdapter.notifyDataSetChanged();
	}

	/**
	 * Removing before inserting keeps one copy of a repeated barcode and moves it to the top.
	 */
	private void addRecent(String gtin) {
		recent.add(gtin);
		recentAdapter.remove(gtin);
		recentAdapter.insert(gtin, 0);
		recentAdapter.notifyDataSetChanged();
	}

	private void clearRecent() {
		recent.clear();
		recentAdapter.clear();
		recentAdapter.notifyDataSetChanged();
	}

	private final class Recent {
		private static final String RECENT_FILE = "recent-gtins";

		/**
		 * A LinkedHashSet keeps insertion order with no duplicates, which lets position stand for
		 * recency.
		 */
		private Set<String> gtins = new LinkedHashSet<String>();

		Recent() {
		}

		Set<String> get() {
			return gtins;
		}

		/**
		 * Re-adding a present barcode moves it to the end: [A, B] plus A gives [B, A].
		 */
		void add(String gtin) {
			if (gtins.contains(gtin))
				gtins.remove(gtin);
			gtins.add(gtin);
		}

		void clear() {
			gtins.clear();
		}

		@SuppressWarnings("unchecked")
		void load() {
			ObjectInputStream in = null;
			try {
				in = new ObjectInputStream(
						openFileInput(Recent.RECENT_FILE));
				gtins = (Set<String>) in.readObject();
			} catch (IOException e) {
				// ignore
			} catch (ClassNotFoundException e) {
				// ignore
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}

		/**
		 * Overwrites the whole file with the current set; errors are dropped, so entries added
		 * since the last save can be lost.
		 */
		void save() {
			ObjectOutputStream out = null;
			try {
				out = new ObjectOutputStream(openFileOutput(
						Recent.RECENT_FILE, MODE_PRIVATE));
				out.writeObject(gtins);
			} catch (IOException e) {
				// ignore
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						// ignore
					}
				}
			}
		}
	}

	class adapter extends ArrayAdapter<String> {
		private Context mContext;

		public adapter(Context context) {
			// Resource id 0 is passed because getView inflates its own row layout instead of using
			// the adapter's default.
			super(context, 0);
			this.mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused, and only the text is reset for the new position.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.barcode_list_info, null);
			}
			final TextView text = (TextView) convertView.findViewById(R.id.text);
			text.setText(getItem(position));
			return convertView;
		}

	}

}
