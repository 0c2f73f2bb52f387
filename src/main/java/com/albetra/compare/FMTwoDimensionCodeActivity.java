/*
 * Shows the decoded text of a scanned two-dimensional code as a result screen. onCreate reads the
 * text from saved state or the launching intent and picks a parser by prefix. The vCard, MECARD
 * and CARD parsers fill the shared contact fields and then call initVcardLayout; any other text
 * goes to parserUrlAndText, which picks the ticket, URL or plain-text layout. Each layout turns
 * its findings into FMVcardEntity rows in data, stores one history record through
 * FMHistoryBarcodeManager, and inflates a header, the rows and a footer into mainLayout. Row taps
 * go through clickListener (dial, open a page, send mail), and the add-contact, scan and back
 * buttons go through onClick.
 */
package com.albetra.compare;

import a_vcard.android.syncml.pim.PropertyNode;
import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;
import a_vcard.android.syncml.pim.vcard.VCardException;
import a_vcard.android.syncml.pim.vcard.VCardParser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Contacts;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.Mobi.fmutils.toolbox.BitmapLoader;
import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.WebViewActivity;
import com.albetra.entity.FMHistoryBarcodeEntity;
import com.albetra.entity.FMVcardEntity;
import com.albetra.mine.history.FMHistoryBarcodeManager;
import com.albetra.view.CustomDialog;
import com.albetra.view.FMToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 二维码扫描结果信息页面
 */
public class FMTwoDimensionCodeActivity extends BaseActionBarActivity implements
		View.OnClickListener {
	/**
	 * Screen density read once when the activity object is built. Every padding value in the
	 * layouts multiplies a dp amount by it and truncates to int: at density 1.5, 10 dp gives 15 px
	 * and 7 dp gives (int) 10.5 = 10 px.
	 */
	private float density = FmTmApplication.getInstance().getFMUtil()
			.getDisplayMetrics().density;
	/**
	 * Launch source code, taken from the "from" extra (-1 if absent). onClick compares it with 23
	 * to decide whether the scan button just closes this screen.
	 */
	private int from;
	/**
	 * Raw scanned text. It drives parser choice, is the key (through its MD5) for the cached code
	 * image, is shown in the footer and is the body for copy, SMS and mail. It must be non-null
	 * once onCreate has restored it, because dispatch reads its length directly.
	 */
	private String text;
	/**
	 * History session key. It comes from the intent or saved state, or is derived from the MD5 of
	 * text when empty, and is passed into every history record.
	 */
	private String session;
	/**
	 * Saved and restored together with from, text and session so that all four survive a recreate.
	 */
	private String curDate;
	/**
	 * Result rows built by exactly one layout method per onCreate. The history summary uses its
	 * first one or two entries.
	 */
	private List<FMVcardEntity> data = new ArrayList<FMVcardEntity>();
	/**
	 * Replaced by the list that findUrls returns in parserUrlAndText; initUrlLayout turns each
	 * entry into a row.
	 */
	private List<String> urlList = new ArrayList<String>();
	/**
	 * Phone numbers gathered from MECARD "TEL:" fields. It is created in onCreate before any
	 * parser runs, since parserMecard adds to it and initVcardLayout and onClick read it.
	 */
	private List<String> telList;

	/**
	 * Header image of the current layout: the cached code bitmap if found, otherwise the
	 * load-failure placeholder.
	 */
	private Bitmap imageBitmap = null;

	private BitmapLoader loader;
	/**
	 * Last background bitmap loaded by the broadcast receiver; it is kept as a field so the null
	 * check after the try still sees the previous value when a load throws.
	 */
	private Bitmap bg;
	/**
	 * Created and registered in onStart and unregistered in onStop, so each visible period has
	 * exactly one registration.
	 */
	private BroadcastReceiver receiver;
	/**
	 * Public and static, so code outside this instance can post to it; message 561 calls exit()
	 * and any other message is ignored.
	 */
	public static Handler mHandler = null;
	/**
	 * The handler this instance created. onDestroy compares it with mHandler so that an older
	 * instance being destroyed does not clear a handler a newer instance has since installed.
	 */
	private Handler ownHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.compare_price);

		// The loader has to be set before the background load just below and before any layout
		// method, all of which use it for placeholder images.
		loader = FmTmApplication.getInstance().getLoader();
		FmTmApplication.getInstance().addActivity(this);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.main);
		RelativeLayout bottom_layout = (RelativeLayout) findViewById(R.id.bottom);
		Bitmap bg2 = loader.loadBitmap(R.drawable.scan_establish);
		if (bg2 != null) {
			bottom_layout.setBackgroundDrawable(new BitmapDrawable(bg2));
		}

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 561:
					exit();
					break;
				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
		ownHandler = mHandler;

		Button scan = (Button) findViewById(R.id.scan);
		scan.setOnClickListener(this);

		// Saved state wins over the intent, so values rebuilt after a recreate match what
		// onSaveInstanceState stored under the same four keys.
		if (null != savedInstanceState) {
			from = savedInstanceState.getInt("from");
			text = savedInstanceState.getString("text");
			session = savedInstanceState.getString("session");
			curDate = savedInstanceState.getString("curDate");
		} else {
			Intent intent = getIntent();
			from = intent.getIntExtra("from", -1);
			text = intent.getStringExtra("text");
			session = intent.getStringExtra("session");
			curDate = intent.getStringExtra("curDate");
		}

		telList = new ArrayList<String>();

		// Without a session from the caller, hashing text gives the same key each time the same
		// content is scanned.
		if (TextUtils.isEmpty(session)) {
			session = FmTmApplication.getInstance().getFMUtil()
					.getMD5Str(text);
		}

		// Dispatch checks prefixes only when text is long enough for substring to be safe. The
		// length guards are strict: an exactly 11-character "BEGIN:VCARD" falls into the middle
		// branch and, matching neither MECARD nor CARD, goes to parserUrlAndText, and a bare
		// "CARD:" of 5 characters also ends up there. "CARD:N:abc" (10 characters) takes the
		// middle branch and reaches parserCard.
		if (text.length() > 11) {
			if ("BEGIN:VCARD".equals(text.substring(0, 11))) {
				parserVcard();
			} else if ("MECARD:".equals(text.substring(0, 7))) {
				parserMecard();
			} else if ("CARD:".equals(text.substring(0, 5))) {
				parserCard();
			} else {
				parserUrlAndText();
			}
		} else if (text.length() > 7) {
			if ("MECARD:".equals(text.substring(0, 7))) {
				parserMecard();
			} else if ("CARD:".equals(text.substring(0, 5))) {
				parserCard();
			} else {
				parserUrlAndText();
			}
		} else if (text.length() > 5) {
			if ("CARD:".equals(text.substring(0, 5))) {
				parserCard();
			} else {
				parserUrlAndText();
			}
		} else {
			parserUrlAndText();
		}

		// The action bar title is set after the layout is built and does not depend on which
		// parser ran.
		setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(
				getString(R.string.result)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the share and encode items that onOptionsItemSelected handles.
		getMenuInflater().inflate(R.menu.encode, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handled items return true so the framework stops dispatching them; unknown ids are
		// passed to the superclass.
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			exit();
			break;
		case R.id.menu_share:
			// Share copies the trimmed text to the clipboard rather than opening a share sheet,
			// then confirms with a toast.
			ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text.trim());
			FMToast.makeText(FMTwoDimensionCodeActivity.this,
					getString(R.string.FMTwoDimensionCodeActivity_copy),
					Toast.LENGTH_SHORT).show();
			break;
		case R.id.menu_encode:
			// The index of the chosen item decides the channel in onClick below: 0 is SMS and
			// anything else is e-mail.
			String[] lists = {
					getString(R.string.FMTwoDimensionCodeActivity_sms),
					getString(R.string.FMTwoDimensionCodeActivity_emailbox), };
			Dialog sendDialog = new AlertDialog.Builder(
					FMTwoDimensionCodeActivity.this)
					.setTitle(
							getString(R.string.FMTwoDimensionCodeActivity_change))
					.setPositiveButton(getString(R.string.cancel), null)
					.setItems(lists, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								try {
									// An empty "smsto:" recipient leaves the number for the user
									// to fill in, with the scanned text preset as the message
									// body. If no app accepts the intent, the exception becomes a
									// toast.
									Intent intent = new Intent(
											Intent.ACTION_SENDTO, Uri
													.parse("smsto:"));
									intent.putExtra("sms_body", text);
									startActivity(intent);
								} catch (Exception e) {
									FMToast.makeText(
											FMTwoDimensionCodeActivity.this,
											getString(R.string.FMTwoDimensionCodeActivity_nonsupport_sms),
											Toast.LENGTH_SHORT).show();
								}
							} else {
								try {
									// The recipient is the parsed e-mail field when a contact
									// parser set one; for URL or text results it is still null,
									// which gives a bare "mailto:".
									Intent mailIntent = new Intent(
											Intent.ACTION_SENDTO);
									mailIntent.setType("text/plain");
									mailIntent.setData(Uri.parse("mailto:" + (email == null ? "" : email)));
									mailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
									mailIntent.putExtra(Intent.EXTRA_TEXT, text);
									startActivity(mailIntent);

								} catch (Exception e) {
									FMToast.makeText(
											FMTwoDimensionCodeActivity.this,
											getString(R.string.FMTwoDimensionCodeActivity_nonsupport_email),
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					}).create();
			sendDialog.show();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The keys here must stay in step with those read back in onCreate.
		super.onSaveInstanceState(outState);
		outState.putInt("from", from);
		outState.putString("text", text);
		outState.putString("session", session);
		outState.putString("curDate", curDate);
	}

	/**
	 * Handles train ticket codes, URLs and plain text results.
	 */
	private void parserUrlAndText() {

		// A ticket is recognised only when the text is exactly 144 characters and isHUOCHE accepts
		// it. A 144-character text with any other character, or text of any other length, goes to
		// URL detection, and it is shown as plain text if no URL is found.
		if (text.length() == 144) {
			if (isHUOCHE(text)) {
				initHUOCHELayout();
			} else {
				urlList = findUrls(text);
				if (urlList.size() > 0) {
					initUrlLayout();
				} else {
					initTextLayout();
				}
			}
		} else {

			urlList = findUrls(text);
			if (urlList.size() > 0) {
				initUrlLayout();
			} else {
				initTextLayout();
			}
		}
	}

	/**
	 * Parses a "CARD:" business card with ';'-separated fields.
	 */
	private void parserCard() {
		// The five characters of "CARD:" are skipped and the rest is cut at ';'. Tabs and newlines
		// are removed from each field before its tag is tested. Each check requires the field to
		// be longer than its tag, so an empty "EM:" is ignored. For "CARD:N:abc;M:123" this gives
		// n = "abc" and cell = "123".
		String[] card = text.substring(5).split(";");
		for (int i = 0; i < card.length; i++) {
			String str = card[i].replaceAll("\t", "").replaceAll("\n", "");
			if (str.length() > 4) {
				if (str.substring(0, 4).equals("COR:")) {
					org = str.substring(4);
				}
				if (str.substring(0, 4).equals("TIL:")) {
					title = str.substring(4);
				}
				if (str.substring(0, 4).equals("URL:")) {
					url = str.substring(4);
				}
			}
			if (str.length() > 3) {
				if (str.substring(0, 3).equals("EM:")) {
					email = str.substring(3);
				}
			}
			if (str.length() > 2) {
				if (str.substring(0, 2).equals("N:")) {
					n = str.substring(2);
				}
				if (str.substring(0, 2).equals("M:")) {
					cell = str.substring(2);
				}
			}
		}
		initVcardLayout();
	}

	/**
	 * Parses a "MECARD:" contact with ';'-separated fields.
	 */
	private void parserMecard() {
		// The seven characters of "MECARD:" are skipped and the rest is cut at ';'. Every "TEL:"
		// field is appended to telList, so several numbers are kept in order. Other tags overwrite
		// their field, so the last occurrence wins. A field counts only when it is longer than its
		// tag, so an empty "NOTE:" is skipped.
		String[] mecard = text.substring(7).split(";");
		for (int i = 0; i < mecard.length; i++) {
			String str = mecard[i];
			if (str.length() > 6) {
				if (str.substring(0, 6).equals("EMAIL:")) {
					email = str.substring(6);
				} else if (str.substring(0, 6).equals("PHOTO:")) {
					photo = str.substring(6);
				} else if (str.substring(0, 6).equals("TITLE:")) {
					title = str.substring(6);
				}
			}
			if (str.length() > 5) {
				if (str.substring(0, 5).equals("BDAY:")) {
					bday = str.substring(5);
				} else if (str.substring(0, 5).equals("NOTE:")) {
					note = str.substring(5);
				}
			}
			if (str.length() > 4) {
				if (str.substring(0, 4).equals("TEL:")) {
					telList.add(str.substring(4));
				} else if (str.substring(0, 4).equals("URL:")) {
					url = str.substring(4);
				} else if (str.substring(0, 4).equals("ORG:")) {
					org = str.substring(4);
				} else if (str.substring(0, 4).equals("ADR:")) {
					adr = str.substring(4);
				} else if (str.substring(0, 4).equals("TIL:")) {
					// "TIL:" fills title only while it is empty. A "TITLE:" field overwrites it in
					// either order, so "TITLE:" wins whenever both are present.
					if (TextUtils.isEmpty(title)) {
						title = str.substring(4);
					}
				}
			}
			if (str.length() > 3) {
				if (str.substring(0, 3).equals("FN:")) {
					fn = str.substring(3);
				}
			}
			if (str.length() > 2) {
				if (str.substring(0, 2).equals("N:")) {
					n = str.substring(2);
					String[] parts = n.split(";");
					if (parts.length >= 2) {
						n = parts[1] + parts[0];
					}
				}
			}
		}
		initVcardLayout();
	}

	/**
	 * Contact fields shared by the three parsers, initVcardLayout and the add-contact branch of
	 * onClick. They all start as null; a parser sets only what it finds, and initVcardLayout makes
	 * a row for each non-empty one it lists.
	 */
	String n = null, fn = null, tel = null, worktel = null, hometel = null,
			cell = null, fax = null, email = null, url = null, org = null,
			title = null, adr = null, workadr = null, homeadr = null, photo = null,
			bday = null, note = null;

	/**
	 * Parses a vCard; version 4.0 is read line by line, older versions go
	 * through the vCard library.
	 */
	private void parserVcard() {
		// The version line is located by searching for "\nVERSION:", so the line cannot be the
		// first one in the text, which is the BEGIN line in a well-formed card. The version string
		// still starts with "\nVERSION:", so "4.0" can only appear at index 9 or later, and the >
		// 0 test is enough.
		int verIdx = text.indexOf("\nVERSION:");
		if (verIdx > 0) {
			int crIdx = text.indexOf("\n", verIdx + 1);
			String version = text.substring(verIdx, crIdx);
			if (version.indexOf("4.0") > 0) {
				// Lines are split on '\n' after the 11 characters of "BEGIN:VCARD" are skipped,
				// and each line is matched by a fixed tag prefix. Later lines overwrite earlier
				// ones with the same tag.
				String[] vcard4 = text.substring(11).split("\n");
				for (int i = 0; i < vcard4.length; i++) {
					String str = vcard4[i];
					if (str.length() > 6) {
						if (str.substring(0, 6).equals("EMAIL:")) {
							email = str.substring(6);
						} else if (str.substring(0, 6).equals("PHOTO:")) {
							photo = str.substring(6);
						} else if (str.substring(0, 6).equals("TITLE:")) {
							title = str.substring(6);
						}
					}
					if (str.length() > 5) {
						if (str.substring(0, 5).equals("BDAY:")) {
							bday = str.substring(5);
						} else if (str.substring(0, 5).equals("NOTE:")) {
							note = str.substring(5);
						}
					}
					if (str.length() > 4) {
						if (str.substring(0, 4).equals("TEL;")) {
							// The type is read as exactly four characters after "TYPE=". For
							// example, "TEL;TYPE=work,voice;VALUE=uri:tel:+1-555" gives type =
							// "work", and worktel becomes "+1-555", the text after "tel:". Only
							// all-upper or all-lower HOME, WORK and CELL are matched.
							int index = str.indexOf("TYPE=");
							String type = str.substring(index + 5, index + 5
									+ 4);
							if (type.equals("HOME") || type.equals("home")) {
								hometel = str
										.substring(str.indexOf("tel:") + 4);
							} else if (type.equals("WORK") || type.equals("work")) {
								worktel = str
										.substring(str.indexOf("tel:") + 4);
							} else if (type.equals("CELL") || type.equals("cell")) {
								cell = str.substring(str.indexOf("tel:") + 4);
							}
						} else if (str.substring(0, 4).equals("URL:")) {
							url = str.substring(4);
						} else if (str.substring(0, 4).equals("ORG:")) {
							org = str.substring(4);
						} else if (str.substring(0, 4).equals("ADR;")) {
							// As for TEL, four characters after "TYPE=" are taken as the type. The
							// address keeps everything from just after those four characters, so
							// "ADR;TYPE=work:;;Main" gives workadr ":;;Main". When the four
							// characters are not home or work, adr takes everything after "ADR;".
							int index = str.indexOf("TYPE=");
							String type = str.substring(index + 5, index + 5
									+ 4);
							if (type.equals("HOME") || type.equals("home")) {
								homeadr = str.substring(index + 9);
							} else if (type.equals("WORK") || type.equals("work")) {
								workadr = str.substring(index + 9);
							} else {
								adr = str.substring(4);
							}
						}
					}
					if (str.length() > 3) {
						if (str.substring(0, 3).equals("FN:")) {
							fn = str.substring(3);
						}
					}
					if (str.length() > 2) {
						if (str.substring(0, 2).equals("N:")) {
							// "N:" holds family name then given name separated by ';', and the two
							// are swapped with a space: "N:Last;First;;;" gives "First Last".
							n = str.substring(2);
							String[] parts = n.split(";");
							if (parts.length >= 2) {
								n = parts[1] + " " + parts[0];
							}
						}
					}
				}
				initVcardLayout();
			} else {
				parserVcard2_1and3_0();
			}
		} else {
			parserVcard2_1and3_0();
		}
	}

	/**
	 * Parses vCard 2.1 and 3.0; falls back to the text layout on failure.
	 */
	private void parserVcard2_1and3_0() {

		VCardParser parser = new VCardParser();

		VDataBuilder builder = new VDataBuilder();
		try {
			// parse returns false on failure, which is turned into an exception so the catch below
			// handles it in the same way as a thrown parse error.
			boolean parsed = parser.parse(text, "UTF-8", builder);

			if (!parsed) {
				throw new VCardException("vCard parser error");
			}

			List<VNode> pimContacts = builder.vNodeList;

			// All contacts in the text feed the same single fields, so a value from a later
			// contact replaces one from an earlier contact.
			for (VNode contact : pimContacts) {
				ArrayList<PropertyNode> props = contact.propList;

				for (PropertyNode prop : props) {

					if ("N".equals(prop.propName)) {
						n = prop.propValue;
						String[] parts = n.split(";");
						if (parts.length >= 2) {
							n = parts[1] + " " + parts[0];
						}
					} else if ("FN".equals(prop.propName)) {
						fn = prop.propValue;
					} else if ("TEL".equals(prop.propName)) {
						// With one TYPE, only HOME, WORK or CELL is stored. With two, FAX with
						// WORK in either order goes to fax, and otherwise HOME, then WORK, then
						// CELL in either position picks the field: "WORK,VOICE" sets worktel and
						// "FAX,HOME" sets hometel. With no TYPE the value goes to tel.
						Object[] types = prop.paramMap_TYPE.toArray();
						if (types.length == 1) {

							if ("HOME".equals(types[0])) {
								hometel = prop.propValue;
							} else if ("WORK".equals(types[0])) {
								worktel = prop.propValue;
							} else if ("CELL".equals(types[0])) {
								cell = prop.propValue;
							}

						} else if (types.length > 1) {
							if (types[0].equals("FAX") && types[1].equals("WORK")
									|| types[1].equals("FAX")
									&& types[0].equals("WORK")) {
								fax = prop.propValue;
							} else if ("HOME".equals(types[0])
									|| "HOME".equals(types[1])) {
								hometel = prop.propValue;
							} else if ("WORK".equals(types[0])
									|| "WORK".equals(types[1])) {
								worktel = prop.propValue;
							} else if ("CELL".equals(types[0])
									|| "CELL".equals(types[1])) {
								cell = prop.propValue;
							}
						} else {
							tel = prop.propValue;
						}
					} else if ("EMAIL".equals(prop.propName)) {
						Object[] types = prop.paramMap_TYPE.toArray();
						if (types.length > 0) {
							email = prop.propValue;
						}
						email = prop.propValue;
					} else if ("URL".equals(prop.propName)) {
						url = prop.propValue;
					} else if ("ORG".equals(prop.propName)) {
						org = prop.propValue;
					} else if ("TITLE".equals(prop.propName)) {
						title = prop.propValue;
					} else if ("ADR".equals(prop.propName)) {
						// Only the first TYPE is looked at. A typed address whose first type is
						// neither HOME nor WORK is not stored, and an untyped one goes to adr.
						Object[] types = prop.paramMap_TYPE.toArray();
						if (types.length > 0) {
							if ("HOME".equals(types[0])) {
								homeadr = prop.propValue;
							} else if ("WORK".equals(types[0])) {
								workadr = prop.propValue;
							}
						} else {
							adr = prop.propValue;
						}
					} else if ("PHOTO".equals(prop.propName)) {
						photo = prop.propValue;
					} else if ("BDAY".equals(prop.propName)) {
						bday = prop.propValue;
					} else if ("NOTE".equals(prop.propName)) {
						note = prop.propValue;
					}
				}
			}
			initVcardLayout();
		} catch (Exception e) {
			e.printStackTrace();
			initTextLayout();
		}
	}

	/**
	 * Needs a letter first, a letter or digit just before '@', a domain of at least two characters
	 * ending in a letter or digit, then a dot and a top-level part of at least two letters. A
	 * one-letter local part or a one-letter domain label therefore fails.
	 */
	public boolean isEmail(String strEmail) {
		String strPattern = "^[a-zA-Z][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";

		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(strEmail);
		return m.matches();
	}

	/**
	 * Train ticket codes consist only of digits and underscores.
	 */
	public boolean isHUOCHE(String code) {
		// Matches one or more digits or underscores and nothing else; the empty string does not
		// match because of '+'.
		String strPattern = "^[0-9_]+$";

		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(code);
		return m.matches();
	}

	/**
	 * Collects all URL-like substrings of the text.
	 */
	private List<String> findUrls(String text) {
		// Each find() match is added in order of appearance, so an empty list means no URL was
		// detected. Matches are not limited to web addresses: initUrlLayout separates those that
		// pass isEmail from the rest.
		String strPattern = "((https|http|ftp|rtsp|mms)?://)?(([0-9a-z_!~*'().&=+$%-]+:)?"
				+ "([0-9a-z_!~*'().&=+$%-]+@)?([0-9a-z_!~*'().&=+$%-]))?"
				+ "(\\w+([-.]\\w+)*[/.].\\w+([-.]\\w+)*)([^,; \\r\\n]*)";
		List<String> urls = new ArrayList<String>();
		Pattern p = Pattern.compile(strPattern);
		Matcher matcher = p.matcher(text);
		while (matcher.find()) {
			urls.add(matcher.group());
		}
		return urls;
	}

	private void initTextLayout() {
		FMHistoryBarcodeManager manager = new FMHistoryBarcodeManager();
		// The history record's leading number differs by layout (3 here), and the raw text is
		// stored as both content and summary.
		FMHistoryBarcodeEntity historyEntity = new FMHistoryBarcodeEntity(
				3, text, text, "", session,
				"", -1, "", "", "", "");
		manager.insertRecord(historyEntity);

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		mainLayout
				.setPadding((int) (10 * density), 0, (int) (10 * density), 0);

		LinearLayout head = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.url_text_head, null);
		TextView content = (TextView) head.findViewById(R.id.content);
		// The header layout's content view is hidden here, so the raw text is shown only in the
		// footer below.
		content.setVisibility(View.GONE);
		ImageView image = (ImageView) head.findViewById(R.id.image);
		// The code image cache is keyed by the MD5 of text, not by session, so the lookup still
		// works when the caller provided a session. On a miss, the load-failure drawable is shown
		// in its place.
		imageBitmap = FMHistoryBarcodeManager.getInstance()
				.getBitmapFromCache(
						FmTmApplication.getInstance().getFMUtil()
								.getMD5Str(text));
		if (imageBitmap == null) {
			imageBitmap = loader.loadBitmap(R.drawable.wares_load_fail);
			image.setImageBitmap(imageBitmap);
		} else {
			image.setImageBitmap(imageBitmap);
		}
		mainLayout.addView(head);

		LinearLayout footer = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.vcard_footer, null);
		TextView textView = (TextView) footer.findViewById(R.id.text);
		textView.setText(text);
		mainLayout.addView(footer);
	}

	private void initHUOCHELayout() {
		String busNumber = "";
		String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
		int index = 0;
		try {
			// The first two characters choose a letter prefix. If they don't parse as a number,
			// index stays 0 and the letter is 'A'. For example, "28123456..." gives index 28,
			// letters[2] = 'C', and result "C123456"; "02123456..." also gives "C123456".
			index = Integer.parseInt(text.substring(0, 2));
		} catch (Exception e) {

		}
		// Values 26 to 51 reuse the same 26 letters as 0 to 25, so both halves of the range map to
		// one letter. An index of 52 or more adds no letter: "60123456..." gives just "123456".
		// The six characters at positions 2 to 7 always follow.
		if (index >= 26 && index < 52) {
			busNumber = letters.substring(index - 26, index - 25)
					+ text.substring(2, 8);
		} else {
			if (index < 26) {
				busNumber += letters.substring(index, index + 1);
			}
			busNumber += text.substring(2, 8);
		}

		String time = "";
		// Hour and minute are two digits each, located 7 and 5 characters before the end, with
		// three characters after them. A text ending in "0815123" gives hour "08" and minute "15",
		// shown with the localised hour and minute suffixes. A part that fails to parse or is out
		// of range (hour 0–23, minute 0–59) stays -1 and is left out of time.
		String hourText = text.substring(text.length() - 7, text.length() - 5);
		String minuteText = text.substring(text.length() - 5, text.length() - 3);
		int hour = -1;
		int minute = -1;
		try {
			hour = Integer.parseInt(hourText);
		} catch (NumberFormatException e) {
		}
		try {
			minute = Integer.parseInt(minuteText);
		} catch (NumberFormatException e) {
		}
		if (hour >= 0 && hour < 24) {
			time += hourText + getString(R.string.FMTwoDimensionCodeActivity_hour);
		}
		if (minute >= 0 && minute <= 59) {
			time += minuteText
					+ getString(R.string.FMTwoDimensionCodeActivity_minute);
		}

		FMVcardEntity busNumberEntry = new FMVcardEntity(
				1,
				getString(R.string.FMTwoDimensionCodeActivity_bus_number), busNumber,
				getResources().getDrawable(R.drawable.qr_12));
		FMVcardEntity departureEntry = new FMVcardEntity(
				1,
				getString(R.string.FMTwoDimensionCodeActivity_departure_time),
				time, getResources().getDrawable(R.drawable.qr_13));
		data.add(busNumberEntry);
		data.add(departureEntry);

		// The history summary repeats both row labels and values separated by a newline, under the
		// record's leading number 4.
		String summary = getString(R.string.FMTwoDimensionCodeActivity_bus_number)
				+ busNumber
				+ "\n"
				+ getString(R.string.FMTwoDimensionCodeActivity_departure_time)
				+ time;

		FMHistoryBarcodeManager manager = new FMHistoryBarcodeManager();
		FMHistoryBarcodeEntity historyEntity = new FMHistoryBarcodeEntity(
				4, text, summary, "", session,
				"", -1, "", "", "", "");
		manager.insertRecord(historyEntity);

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		mainLayout
				.setPadding((int) (10 * density), 0, (int) (10 * density), 0);

		LinearLayout head = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.url_text_head, null);
		ImageView image = (ImageView) head.findViewById(R.id.image);
		imageBitmap = FMHistoryBarcodeManager.getInstance()
				.getBitmapFromCache(
						FmTmApplication.getInstance().getFMUtil()
								.getMD5Str(text));
		if (imageBitmap == null) {
			imageBitmap = loader.loadBitmap(R.drawable.wares_load_fail);
			image.setImageBitmap(imageBitmap);
		} else {
			image.setImageBitmap(imageBitmap);
		}
		mainLayout.addView(head);

		for (int i = 0; i < data.size(); i++) {
			FMVcardEntity row = data.get(i);

			RelativeLayout item = (RelativeLayout) LayoutInflater.from(this)
					.inflate(R.layout.vcard_info, null);

			ImageView icon = (ImageView) item.findViewById(R.id.icon);
			TextView title = (TextView) item.findViewById(R.id.title);
			TextView detail = (TextView) item.findViewById(R.id.detail);
			ImageView right = (ImageView) item.findViewById(R.id.right);

			icon.setImageDrawable(row.getIcon());
			right.setVisibility(View.GONE);
			title.setText(row.getTitle());
			detail.setText(row.getDetail());

			// Row padding depends on position: the first row gets 12 dp top and 6 dp bottom, the
			// last 6 and 10, and middle rows 7 and 7. A lone row is reset afterwards to 10 and 10,
			// overriding the first-row values it got at index 0.
			if (i == 0) {
				item.setPadding((int) (10 * density), (int) (12 * density),
						(int) (5 * density), (int) (6 * density));
			} else if (i == data.size() - 1) {
				item.setPadding((int) (10 * density), (int) (6 * density),
						(int) (5 * density), (int) (10 * density));
			} else {
				item.setPadding((int) (10 * density), (int) (7 * density),
						(int) (5 * density), (int) (7 * density));
			}
			if (data.size() == 1) {
				item.setPadding((int) (10 * density), (int) (10 * density),
						(int) (5 * density), (int) (10 * density));
			}

			mainLayout.addView(item);
		}

		RelativeLayout footer = (RelativeLayout) LayoutInflater.from(this)
				.inflate(R.layout.huoche, null);
		// Only the ticket footer is wired to onClick, whose switch has no case for this id, so a
		// tap on it does nothing.
		RelativeLayout huoche = (RelativeLayout) footer.findViewById(R.id.huoche);
		huoche.setOnClickListener(this);
		mainLayout.addView(footer);
	}

	private void initUrlLayout() {
		for (int i = 0; i < urlList.size(); i++) {
			String str = urlList.get(i);
			// Matches that look like e-mail addresses become rows of type 8 labelled "Email:". All
			// other matches become type 9 URL rows.
			if (isEmail(str)) {
				FMVcardEntity entry = new FMVcardEntity(
						8, "Email:", str,
						getResources().getDrawable(R.drawable.qr_4));
				data.add(entry);
			} else {
				String prefix = "http://";
				if (!str.startsWith(prefix) && !str.startsWith("https://") && !str.startsWith("ftp")
						&& !str.startsWith("rtsp") && !str.startsWith("mms")) {
					str = prefix + str;
				}

				FMVcardEntity entry = new FMVcardEntity(
						9,
						getString(R.string.FMTwoDimensionCodeActivity_url),
						str, getResources().getDrawable(R.drawable.qr_5));
				data.add(entry);
			}
		}

		// Each URL adds a row, so data has at least one entry here; the summary holds the first
		// one or two rows as title plus detail.
		if (data.size() == 1) {
			String str = data.get(0).getTitle() + data.get(0).getDetail();

			FMHistoryBarcodeManager manager = new FMHistoryBarcodeManager();
			FMHistoryBarcodeEntity historyEntity = new FMHistoryBarcodeEntity(
					2, text, str, "",
					session, "", -1, "", "", "", "");
			manager.insertRecord(historyEntity);
		} else if (data.size() >= 2) {
			String str = data.get(0).getTitle() + data.get(0).getDetail()
					+ "\n" + data.get(1).getTitle() + data.get(1).getDetail();

			FMHistoryBarcodeManager manager = new FMHistoryBarcodeManager();
			FMHistoryBarcodeEntity historyEntity = new FMHistoryBarcodeEntity(
					2, text, str, "",
					session, "", -1, "", "", "", "");
			manager.insertRecord(historyEntity);
		}
		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		LinearLayout head = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.url_text_head, null);
		ImageView image = (ImageView) head.findViewById(R.id.image);
		imageBitmap = FMHistoryBarcodeManager.getInstance()
				.getBitmapFromCache(
						FmTmApplication.getInstance().getFMUtil()
								.getMD5Str(text));
		if (imageBitmap == null) {
			imageBitmap = loader.loadBitmap(R.drawable.wares_load_fail);
			image.setImageBitmap(imageBitmap);
		} else {
			image.setImageBitmap(imageBitmap);
		}
		mainLayout.addView(head);

		for (int i = 0; i < data.size(); i++) {
			FMVcardEntity row = data.get(i);

			RelativeLayout item = (RelativeLayout) LayoutInflater.from(this)
					.inflate(R.layout.vcard_info, null);

			ImageView icon = (ImageView) item.findViewById(R.id.icon);
			TextView title = (TextView) item.findViewById(R.id.title);
			TextView detail = (TextView) item.findViewById(R.id.detail);
			ImageView right = (ImageView) item.findViewById(R.id.right);

			// URL rows hide the icon and always show the arrow, since every row here is clickable.
			icon.setVisibility(View.GONE);
			right.setVisibility(View.VISIBLE);
			title.setText(row.getTitle());
			detail.setText(row.getDetail());

			if (i == 0) {
				item.setPadding((int) (10 * density), (int) (12 * density),
						(int) (5 * density), (int) (6 * density));
			} else if (i == data.size() - 1) {
				item.setPadding((int) (10 * density), (int) (6 * density),
						(int) (5 * density), (int) (10 * density));
			} else {
				item.setPadding((int) (10 * density), (int) (7 * density),
						(int) (5 * density), (int) (7 * density));
			}
			if (data.size() == 1) {
				item.setPadding((int) (10 * density), (int) (10 * density),
						(int) (5 * density), (int) (10 * density));
			}
			// Row type selects the listener action: 8 sends mail to the address, and 9 opens the
			// link.
			if (row.getType() == 8) {
				item.setOnClickListener(new clickListener(3, row.getDetail()));
			} else if (row.getType() == 9) {
				item.setOnClickListener(new clickListener(2, row.getDetail()));
			}
			mainLayout.addView(item);
		}

		LinearLayout footer = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.vcard_footer, null);
		TextView textView = (TextView) footer.findViewById(R.id.text);
		textView.setText(text);
		mainLayout.addView(footer);
	}

	private void initVcardLayout() {
		// Rows are added in a fixed order (name, full name, phones, e-mail, URL, organisation,
		// title, addresses, photo, birthday, note), and the type number given to each row picks
		// its click behaviour later. Empty or null fields add no row.
		if (!TextUtils.isEmpty(n)) {
			FMVcardEntity entry = new FMVcardEntity(
					1,
					getString(R.string.FMTwoDimensionCodeActivity_name), n,
					getResources().getDrawable(R.drawable.qr_0));
			data.add(entry);
		}
		if (!TextUtils.isEmpty(fn)) {
			FMVcardEntity entry = new FMVcardEntity(
					2,
					getString(R.string.FMTwoDimensionCodeActivity_fname), fn,
					getResources().getDrawable(R.drawable.qr_0));
			data.add(entry);
		}
		// A single tel from a vCard takes the place of the MECARD list; telList rows are shown
		// only when tel is empty.
		if (!TextUtils.isEmpty(tel)) {
			FMVcardEntity entry = new FMVcardEntity(
					3,
					getString(R.string.FMTwoDimensionCodeActivity_tel), tel,
					getResources().getDrawable(R.drawable.qr_1));
			data.add(entry);
		} else {
			if (telList.size() > 0) {
				for (int i = 0; i < telList.size(); i++) {
					String tel = telList.get(i);
					FMVcardEntity entry = new FMVcardEntity(
							3,
							getString(R.string.FMTwoDimensionCodeActivity_tel),
							tel, getResources().getDrawable(R.drawable.qr_1));
					data.add(entry);
				}
			}
		}
		if (!TextUtils.isEmpty(worktel)) {
			FMVcardEntity entry = new FMVcardEntity(
					4,
					getString(R.string.FMTwoDimensionCodeActivity_worktel),
					worktel, getResources().getDrawable(R.drawable.qr_1));
			data.add(entry);
		}
		if (!TextUtils.isEmpty(hometel)) {
		}
		if (!TextUtils.isEmpty(cell)) {
			FMVcardEntity entry = new FMVcardEntity(
					6,
					getString(R.string.FMTwoDimensionCodeActivity_cell), cell,
					getResources().getDrawable(R.drawable.qr_2));
			data.add(entry);
		}
		if (!TextUtils.isEmpty(fax)) {
			FMVcardEntity entry = new FMVcardEntity(
					7,
					getString(R.string.FMTwoDimensionCodeActivity_fax), fax,
					getResources().getDrawable(R.drawable.qr_3));
			data.add(entry);
		}
		if (!TextUtils.isEmpty(email)) {
			FMVcardEntity entry = new FMVcardEntity(
					8,
					getString(R.string.FMTwoDimensionCodeActivity_email),
					email, getResources().getDrawable(R.drawable.qr_4));
			data.add(entry);
		}
		if (!TextUtils.isEmpty(url)) {
			FMVcardEntity entry = new FMVcardEntity(
					9,
					getString(R.string.FMTwoDimensionCodeActivity_url), url,
					getResources().getDrawable(R.drawable.qr_5));
			data.add(entry);
		}
		if (!TextUtils.isEmpty(org)) {
			FMVcardEntity entry = new FMVcardEntity(
					10,
					getString(R.string.FMTwoDimensionCodeActivity_org), org,
					getResources().getDrawable(R.drawable.qr_6));
			data.add(entry);
		}
		if (!TextUtils.isEmpty(title)) {
			FMVcardEntity entry = new FMVcardEntity(
					11,
					getString(R.string.FMTwoDimensionCodeActivity_title),
					title, getResources().getDrawable(R.drawable.qr_7));
			data.add(entry);
		}
		if (!TextUtils.isEmpty(adr)) {
			FMVcardEntity entry = new FMVcardEntity(
					12,
					getString(R.string.FMTwoDimensionCodeActivity_addr), adr,
					getResources().getDrawable(R.drawable.qr_8));
			data.add(entry);
		}
		if (!TextUtils.isEmpty(workadr)) {
			FMVcardEntity entry = new FMVcardEntity(
					13,
					getString(R.string.FMTwoDimensionCodeActivity_workaddr),
					workadr, getResources().getDrawable(R.drawable.qr_8));
			data.add(entry);
		}
		if (!TextUtils.isEmpty(homeadr)) {
		}
		if (!TextUtils.isEmpty(photo)) {
			FMVcardEntity entry = new FMVcardEntity(
					15,
					getString(R.string.FMTwoDimensionCodeActivity_photo),
					photo, getResources().getDrawable(R.drawable.qr_9));
			data.add(entry);
		}
		if (!TextUtils.isEmpty(bday)) {
			FMVcardEntity entry = new FMVcardEntity(
					16,
					getString(R.string.FMTwoDimensionCodeActivity_bday), bday,
					getResources().getDrawable(R.drawable.qr_10));
			data.add(entry);
		}
		if (!TextUtils.isEmpty(note)) {
			FMVcardEntity entry = new FMVcardEntity(
					17,
					getString(R.string.FMTwoDimensionCodeActivity_note), note,
					getResources().getDrawable(R.drawable.qr_11));
			data.add(entry);
		}

		// With no rows at all, str stays null and the history record is still written, with a null
		// summary.
		String str = null;

		if (data.size() >= 2) {
			str = data.get(0).getTitle() + data.get(0).getDetail() + "\n"
					+ data.get(1).getTitle() + data.get(1).getDetail();
		} else if (data.size() == 1) {
			str = data.get(0).getTitle() + data.get(0).getDetail();
		}
		FMHistoryBarcodeManager manager = new FMHistoryBarcodeManager();
		FMHistoryBarcodeEntity historyEntity = new FMHistoryBarcodeEntity(
				1, text, str, "", session,
				"", -1, "", "", "", "");
		manager.insertRecord(historyEntity);

		LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
		mainLayout
				.setPadding((int) (10 * density), 0, (int) (10 * density), 0);

		LinearLayout head = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.vcard_head, null);
		ImageView image = (ImageView) head.findViewById(R.id.image);
		imageBitmap = FMHistoryBarcodeManager.getInstance()
				.getBitmapFromCache(
						FmTmApplication.getInstance().getFMUtil()
								.getMD5Str(text));
		if (imageBitmap == null) {
			imageBitmap = loader.loadBitmap(R.drawable.wares_load_fail);
			image.setImageBitmap(imageBitmap);
		} else {
			image.setImageBitmap(imageBitmap);
		}

		// Only the vCard header has the add-contact button. Its tap goes to onClick, which builds
		// the insert intent from the same shared fields.
		LinearLayout adduser = (LinearLayout) head.findViewById(R.id.adduser);
		adduser.setOnClickListener(this);

		mainLayout.addView(head);

		for (int i = 0; i < data.size(); i++) {
			FMVcardEntity row = data.get(i);

			RelativeLayout item = (RelativeLayout) LayoutInflater.from(this)
					.inflate(R.layout.vcard_info, null);

			ImageView icon = (ImageView) item.findViewById(R.id.icon);
			TextView title = (TextView) item.findViewById(R.id.title);
			TextView detail = (TextView) item.findViewById(R.id.detail);
			ImageView right = (ImageView) item.findViewById(R.id.right);

			icon.setImageDrawable(row.getIcon());
			title.setText(row.getTitle());
			detail.setText(row.getDetail());

			if (i == 0) {
				item.setPadding((int) (10 * density), (int) (12 * density),
						(int) (5 * density), (int) (6 * density));
			} else if (i == data.size() - 1) {
				item.setPadding((int) (10 * density), (int) (6 * density),
						(int) (5 * density), (int) (10 * density));
			} else {
				item.setPadding((int) (10 * density), (int) (7 * density),
						(int) (5 * density), (int) (7 * density));
			}
			if (data.size() == 1) {
				item.setPadding((int) (10 * density), (int) (10 * density),
						(int) (5 * density), (int) (10 * density));
			}

			// Phone types dial, e-mail opens the mail app, URL and photo open a web page
			if (row.getType() == 3
					|| row.getType() == 4
					|| row.getType() == 5
					|| row.getType() == 6) {
				right.setVisibility(View.VISIBLE);
				item.setOnClickListener(new clickListener(1, row.getDetail()));
			} else if (row.getType() == 8) {
				item.setOnClickListener(new clickListener(3, row.getDetail()));
				right.setVisibility(View.VISIBLE);
			} else if (row.getType() == 9
					|| row.getType() == 15) {
				item.setOnClickListener(new clickListener(2, row.getDetail()));
				right.setVisibility(View.VISIBLE);
			} else {
				right.setVisibility(View.GONE);
			}
			mainLayout.addView(item);
		}

		LinearLayout footer = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.vcard_footer, null);
		TextView textView = (TextView) footer.findViewById(R.id.text);
		textView.setText(text);
		mainLayout.addView(footer);
	}

	private String webUrl;

	/**
	 * Row tap action chosen by type: 1 asks for confirmation and then opens the dialer, 2 opens a
	 * web page, and 3 composes a mail. Any other type does nothing.
	 */
	class clickListener implements View.OnClickListener {

		private int type;
		private String value;

		public clickListener(int type, String value) {
			this.type = type;
			this.value = value;
		}

		@Override
		public void onClick(View v) {
			if (type == 1) {
				// An empty value shows no dialog. Confirming opens the dialer with the number
				// filled in, using ACTION_DIAL, which does not place the call.
				if (!TextUtils.isEmpty(value)) {
					CustomDialog dialog = new CustomDialog(
							FMTwoDimensionCodeActivity.this);
					dialog.setMessage(getString(R.string.FMShopDetailActivity_tel_tip) + value + "?");
					dialog.setLeftButton(getString(R.string.ok), new CustomDialog.OnLeftClickListener() {

						@Override
						public void onClickListener() {
							Uri telUri = Uri.parse("tel:" + value);
							Intent dialIntent = new Intent(Intent.ACTION_DIAL,
									telUri);
							FMTwoDimensionCodeActivity.this.startActivity(dialIntent);
						}
					});
					dialog.setRightButton(getString(R.string.cancel), null);
					dialog.show();
				}
			} else if (type == 2) {
				webUrl = value;
				// In network states NETWORK_OFF or 212, only the offline toast is shown and no page is
				// opened.
				if (FmTmApplication.getInstance().getNetworkState() == FmTmApplication.NETWORK_OFF
						|| FmTmApplication.getInstance().getNetworkState() == 212) {
					Toast.makeText(
							FMTwoDimensionCodeActivity.this,
							getString(R.string.home_offline_mode),
							Toast.LENGTH_SHORT).show();
				} else {
					// Links containing that host are handed to whichever app handles ACTION_VIEW;
					// all other links open in WebViewActivity under the "url" extra.
					if (value.contains("weixin.qq.com")) {
						Intent viewIntent = new Intent("android.intent.action.VIEW",
								Uri.parse(value));
						startActivity(viewIntent);	
					}else {
						Intent intent = new Intent(FMTwoDimensionCodeActivity.this,
								WebViewActivity.class);
						intent.putExtra("url", value);
						startActivity(intent);
					}
				}
			} else if (type == 3) {
				// The address comes from value, and the body is the whole scanned text.
				Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
				mailIntent.setType("text/plain");
				mailIntent.setData(Uri.parse("mailto:" + value));
				mailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
				mailIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(mailIntent);
			}
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed (returns true) and closes through exit(); every other key goes to the
		// superclass.
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.adduser:
			Intent intent = new Intent(Contacts.Intents.Insert.ACTION);

			intent.setType("vnd.android.cursor.dir/person");
			intent.setType("vnd.android.cursor.dir/contact");
			intent.setType("vnd.android.cursor.dir/raw_contact");
			// The full name is preferred, and the structured name is used only when fn is empty.
			String name = TextUtils.isEmpty(fn) ? n : fn;
			if (!TextUtils.isEmpty(name))
				intent.putExtra(Contacts.Intents.Insert.NAME, name);
			// The cell number fills the primary phone as mobile. The secondary phone takes
			// hometel, else tel, else the last MECARD number, each typed as home. worktel fills
			// the third phone as work.
			if (!TextUtils.isEmpty(cell)) {
				intent.putExtra(Contacts.Intents.Insert.PHONE, cell);
				intent.putExtra(Contacts.Intents.Insert.PHONE_TYPE,
						Contacts.PhonesColumns.TYPE_MOBILE);
			}
			if (!TextUtils.isEmpty(hometel)) {
				intent.putExtra(Contacts.Intents.Insert.SECONDARY_PHONE,
						hometel);
				intent.putExtra(Contacts.Intents.Insert.SECONDARY_PHONE_TYPE,
						Contacts.PhonesColumns.TYPE_HOME);
			} else if (!TextUtils.isEmpty(tel)) {
				intent.putExtra(Contacts.Intents.Insert.SECONDARY_PHONE, tel);
				intent.putExtra(Contacts.Intents.Insert.SECONDARY_PHONE_TYPE,
						Contacts.PhonesColumns.TYPE_HOME);
			} else if (telList.size() > 0) {
				String tel = telList.get(telList.size() - 1);
				intent.putExtra(Contacts.Intents.Insert.SECONDARY_PHONE, tel);
				intent.putExtra(Contacts.Intents.Insert.SECONDARY_PHONE_TYPE,
						Contacts.PhonesColumns.TYPE_HOME);
			}

			if (!TextUtils.isEmpty(worktel)) {
				intent.putExtra(Contacts.Intents.Insert.TERTIARY_PHONE,
						worktel);
				intent.putExtra(Contacts.Intents.Insert.TERTIARY_PHONE_TYPE,
						Contacts.PhonesColumns.TYPE_WORK);
			}
			if (!TextUtils.isEmpty(email)) {
				intent.putExtra(Contacts.Intents.Insert.EMAIL, email);
			}

			// Only one address fits, chosen in the order adr, homeadr, workadr.
			String addr = null;
			if (!TextUtils.isEmpty(adr)) {
				addr = adr;
			} else if (!TextUtils.isEmpty(homeadr)) {
				addr = homeadr;
			} else if (!TextUtils.isEmpty(workadr)) {
				addr = workadr;
			}
			if (!TextUtils.isEmpty(addr)) {
				intent.putExtra(Contacts.Intents.Insert.POSTAL, addr);
			}

			if (!TextUtils.isEmpty(org)) {
				intent.putExtra(Contacts.Intents.Insert.COMPANY, org);
			}
			if (!TextUtils.isEmpty(title)) {
				intent.putExtra(Contacts.Intents.Insert.JOB_TITLE, title);
			}
			if (!TextUtils.isEmpty(note)) {
				intent.putExtra(Contacts.Intents.Insert.NOTES, note);
			}

			startActivity(intent);
			break;
		case R.id.scan:
			// When launched with from 23 the scan button only closes this screen. Otherwise it
			// opens the capture activity with from 24 and the scan action string.
			if (from == 23) {
				this.exit();
			} else {
				Intent scan = new Intent(FMTwoDimensionCodeActivity.this,
						FMCaptureActivity.class);
				scan.putExtra("from", 24);
				scan.setAction("com.google.zxing.client.android.SCAN");
				startActivity(scan);
			}
			break;
		case R.id.back:
			this.exit();
			break;
		default:
			break;
		}
	}

	@Override
	public void changeSkin() {

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The static handler is cleared only if it is still this instance's, so a newer instance's
		// handler survives; pending messages are removed first so none run after destroy.
		if (mHandler != null && mHandler == ownHandler) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The receiver is built afresh on each start and must be unregistered in onStop; onStop
		// assumes onStart already assigned it.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.albetra.feimaor");
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The "com.albetra.feimaor" broadcast reloads the background from the cache file
				// "background/1.jpg". A load failure leaves the current background in place.
				String path = FmTmApplication.getInstance().getCachePath()
						+ File.separator + "background/1.jpg";
				try {
					bg = loader.loadBitmap(path);
				} catch (Exception e) {
				}
				if (bg != null) {
					// The root view is resized to the full screen width and height before the new
					// background is applied.
					RelativeLayout main = (RelativeLayout) findViewById(R.id.main);
					main.setLayoutParams(new RelativeLayout.LayoutParams(FmTmApplication
							.getInstance().getScreenWidth(), FmTmApplication
							.getInstance().getScreenHeight()));
					main.setBackgroundDrawable(new BitmapDrawable(bg));
				}
			}

		};
		registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unregistering balances the registration made in onStart; without it the receiver would
		// outlive the visible activity.
		unregisterReceiver(receiver);
	}
}
