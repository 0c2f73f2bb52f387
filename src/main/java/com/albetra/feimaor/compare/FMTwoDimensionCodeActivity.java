/*
 * Displays the text decoded from a scanned two-dimensional code, received in the launching intent,
 * as a card of labelled rows. onCreate picks one path by the text's prefix: BEGIN:VCARD goes to
 * parseVCard4, which may hand over to parseVCardLibrary; MECARD: goes to parseMeCard; CARD: goes
 * to parseCardText; anything else goes to showTicket, which may fall through to showUrlList or
 * showPlainText. The parsers only fill the shared contact fields and phoneNumbers, then call
 * showContact to turn those fields into InfoItem rows. Each display path writes a history record
 * and adds a header with the stored code image, the rows and a footer holding the raw text.
 * onClick later reads the same fields to build the add-contact request.
 */
package com.albetra.feimaor.compare;

import a_vcard.android.syncml.pim.PropertyNode;
import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;
import a_vcard.android.syncml.pim.vcard.VCardException;
import a_vcard.android.syncml.pim.vcard.VCardParser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.HistoryItem;
import com.albetra.feimaor.model.InfoItem;
import com.albetra.feimaor.my.HistoryManager;
import com.albetra.feimaor.util.BitmapLoader;
import com.albetra.feimaor.util.BitmapUtil;
import com.albetra.feimaor.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FMTwoDimensionCodeActivity extends Activity implements View.OnClickListener{
	/**
	 * Screen density read once when the activity object is constructed. Every padding below
	 * multiplies a dp amount by it, e.g. 10 dp at density 1.5 becomes (int)15.0 = 15 px.
	 */
	private float density = FeimaorApplication.getInstance().getUtil().getDisplayMetrics().density;
	private BroadcastReceiver receiver;
	private String session;
	private String date;
	private int fromSource;
	String pendingText;
	/**
	 * Static reference that each onCreate replaces with a new ActivityHandler, so it points at the
	 * most recently created instance of this screen.
	 */
	public static Handler handler;
	/**
	 * Rows to display, filled by showTicket, showUrlList or showContact. The list is only appended
	 * to, so insertion order is the order the rows appear on screen.
	 */
	private List<InfoItem> items = new ArrayList<InfoItem>();
	/**
	 * URL-like substrings found by extractUrls; filled only on the showTicket path.
	 */
	private List<String> urls = new ArrayList<String>();
	/**
	 * Image shown in the header of whichever view is built; recycled in onDestroy.
	 */
	private Bitmap qrImage = null;
	/**
	 * Values of MECARD TEL: entries in the order they appear. showContact lists them only when
	 * phone is empty, and the add-contact action uses the last one as its secondary number.
	 */
	private List<String> phoneNumbers;
	
	Bitmap cachedBitmap;
	
	/**
	 * Raw decoded text from the intent's "text" extra. Every parser and display method reads it,
	 * the footer shows it unchanged, and copy puts its trimmed form on the clipboard.
	 */
	String content;
	/**
	 * Contact fields shared by the parsers, showContact and the add-contact action. Each stays
	 * null until a matching entry is parsed, and a later entry with the same key overwrites an
	 * earlier one.
	 */
	String contactName = null;
	String fullName = null;
	String phone = null;
	String workPhone = null;
	String homePhone = null;
	String cellPhone = null;
	String faxNumber = null;
	String email = null;
	String url = null;
	String org = null;
	String title = null;
	String address = null;
	String workAddress = null;
	String homeAddress = null;
	String photo = null;
	String birthday = null;
	String note = null;
	
	
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        //去掉标题栏
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        setContentView(R.layout.compare_price);
        
        // Registers this screen with the application object; the back key and back button later
        // remove it through the same object.
        FeimaorApplication.getInstance().addActivity(this);
        
        RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.main);
        
        int screenWidth = FeimaorApplication.getInstance().getScreenWidth();
        int screenHeight = FeimaorApplication.getInstance().getScreenHeight();
        
        // Forces the root layout to the full screen size reported by the application object.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
        mainLayout.setLayoutParams(params);
        
        BitmapLoader loader = FeimaorApplication.getInstance().getCacheManager();
	    int maxWidth = FeimaorApplication.getInstance().getScreenWidth();
	    int maxHeight = FeimaorApplication.getInstance().getScreenHeight();
	    // Both backgrounds come from the shared cache by resource id: this one is scaled to the
	    // screen width, the bottom one is loaded as is. onDestroy releases both by those ids.
	    Bitmap zoomInBitmap = loader.loadScaledBitmap(R.drawable.home_bg, maxWidth);
	    mainLayout.setBackgroundDrawable(new BitmapDrawable(zoomInBitmap));
	    
	    RelativeLayout bottom = (RelativeLayout)findViewById(R.id.bottom);
	    Bitmap cachedBitmap = FeimaorApplication.getInstance().getCacheManager().loadBitmap(R.drawable.esau_barcode_bg);
	    bottom.setBackgroundDrawable(new BitmapDrawable(cachedBitmap));
	    
	    // Created before the intent is read, so the static handler is set even if parsing below
	    // fails.
	    handler = new ActivityHandler(this);
	    
	    Button backBtn = (Button)findViewById(R.id.back);
	    Button scanBtn = (Button)findViewById(R.id.scan);
	    
	    
	    backBtn.setOnClickListener(this);
	    scanBtn.setOnClickListener(this);
	    
	    Intent intent = getIntent();
	    
	    // fromSource decides what the scan button does: 23 only closes this screen, any other
	    // value, including the default -1, opens a new capture screen.
	    fromSource = intent.getIntExtra("from", -1);
	    content = intent.getStringExtra("text");
	    session = intent.getStringExtra("session");
	    date = intent.getStringExtra("curDate");
	    
	    phoneNumbers = new ArrayList<String>();
	    
	    // Without a session extra, the key is derived from the content with getMD5Str, so the same
	    // text always yields the same session key.
	    if(TextUtils.isEmpty(session)){
	    	session = FeimaorApplication.getInstance().getUtil().getMD5Str(content);	
	    }
	    
	   //是否为vcard
	    if(content.length()>11){
		    if("BEGIN:VCARD".equals(content.substring(0, 11))){
		    	   parseVCard4();
			}else if("MECARD:".equals(content.substring(0, 7))){
				parseMeCard();
			}else if("CARD:".equals(content.substring(0, 5))){
				
				parseCardText();
			}else{
				showTicket();
			}	
	    }else if(content.length()>7){
			if("MECARD:".equals(content.substring(0, 7))){
				parseMeCard();
			}else if("CARD:".equals(content.substring(0, 5))){
				parseCardText();
			}else{
				showTicket();
			}		
	    }else if(content.length()>5){
	    	if("CARD:".equals(content.substring(0, 5))){
				parseCardText();
			}else{
				showTicket();
			}
	    }else{
	    	showTicket();	
	    }
	    
    }
	/**
	 * Treats text of exactly 144 characters matching the digit pattern (which also admits
	 * underscores) as a ticket code and builds two rows from fixed positions in it. Any other text
	 * is searched for URL-like parts and shown as a URL list, or as plain text when none is found.
	 */
	private void showTicket() {
		if(content.length()==144){
			String regex = "^[0-9_]+$";//火车票识别码，纯数字
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(content);
			if(m.matches()){ 
					String trainNumber = "";
					int num = 0;
					try{
						 // If the first two characters do not parse, for example when one is an
						 // underscore, num stays 0 and the letter A is chosen below.
						 num = Integer.parseInt(content.substring(0, 2));
					}catch(Exception e){
						
					}
					
					// The two leading digits choose a letter: 0–25 index the alphabet directly,
					// 26–51 index it after subtracting 26, and 52 or more add no letter. Example:
					// "28" gives index 2, "C", followed by characters 2 to 7 of the content.
					if(num>=26 && num<52){//number ---> alphabet	    		
						trainNumber += "ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(num-26, num-25)+content.substring(2, 8);
					}else if(num<26){
						trainNumber += "ABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(num, num+1);
						trainNumber += content.substring(2, 8);
					}else{
						trainNumber += content.substring(2, 8);
					}
					
					String time = "";
					
					// Hour and minute are taken at fixed offsets from the end: indexes length-7 to
					// length-6 and length-5 to length-4, i.e. 137–138 and 139–140 for 144
					// characters. Each part joins the time text only if it parses to 0–23 or 0–59
					// respectively; otherwise it is left out.
					String HH = content.substring(content.length()-7, content.length()-5);
					String MM = content.substring(content.length()-5, content.length()-3);
					int temp1 = -1;
					int temp2 = -1;
					try{
						temp1 = Integer.parseInt(HH);
					}catch(NumberFormatException e){
					}
					try{
						temp2 = Integer.parseInt(MM);
					}catch(NumberFormatException e){
					}
					
					if(temp1>=0 && temp1<24){
						time += HH+getString(R.string.FMTwoDimensionCodeActivity_hour);
					}
					if(temp2<=59 && temp2>=0){
						time += MM+getString(R.string.FMTwoDimensionCodeActivity_minute);
					}
					
					InfoItem trainNo = new InfoItem(1, getString(R.string.FMTwoDimensionCodeActivity_bus_number), trainNumber, getResources().getDrawable(R.drawable.vcard_bianhao));
					InfoItem staffNo = new InfoItem(1, getString(R.string.FMTwoDimensionCodeActivity_departure_time), time, getResources().getDrawable(R.drawable.vcard_shijian));
					
					items.add(trainNo);
					items.add(staffNo);
					
					// Summary stored with the history record: the train label and number, a
					// newline, then the departure label and time.
					String summary = getString(R.string.FMTwoDimensionCodeActivity_bus_number)+trainNumber+"\n"+getString(R.string.FMTwoDimensionCodeActivity_departure_time)+time;
				//保存到历史记录
			    
			    HistoryManager manager = new HistoryManager();
			    // History type 4 marks this ticket view. showContact, showUrlList and
			    // showPlainText record types 1, 2 and 3.
			    HistoryItem item = new HistoryItem(4, content, summary, "", session, "", -1, "", "", "", "");
				manager.addHistory(item);
				
				LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
					
				layout.setPadding((int)(10*density), 0, (int)(10*density), 0);
				//第一行：ICON+url
				LinearLayout textHead = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.url_text_head, null);
				
				LinearLayout copyAndTran = (LinearLayout)textHead.findViewById(R.id.copyAndtran);	
				// The copy-and-forward strip and the date are hidden for tickets.
				copyAndTran.setVisibility(View.GONE);
				
				TextView dateView = (TextView)textHead.findViewById(R.id.date);
				dateView.setText(date);
				dateView.setVisibility(View.GONE);
				
				ImageView imageView = (ImageView)textHead.findViewById(R.id.image);
				
				// The header image is looked up under the getMD5Str key of the content, the same
				// derivation used for the default session. When nothing is stored, a load-failure
				// drawable is shown instead.
				qrImage = HistoryManager.getInstance().getQrImage(FeimaorApplication.getInstance().getUtil().getMD5Str(content));
				
				if(qrImage==null)
					qrImage = BitmapUtil.toBitmap(BitmapUtil.loadResource(R.drawable.wares_load_fail));
				
				imageView.setImageBitmap(qrImage);
				
				LinearLayout copy = (LinearLayout)textHead.findViewById(R.id.copy);
				LinearLayout transpond = (LinearLayout)textHead.findViewById(R.id.transpond);		
				
				copy.setOnClickListener(this);
				transpond.setOnClickListener(this);
				
				layout.addView(textHead);
				
				
				// Row backgrounds form one grouped list: the first row gets the top style, the
				// last row the bottom style, and the rest the centre style. For example, three
				// rows get top, centre, bottom; the two ticket rows get top and bottom.
				for(int i = 0; i<items.size();i++){
					InfoItem currItem = (InfoItem) items.get(i);
					
					RelativeLayout vcardLayout = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.vcard_info, null);
					
					ImageView layoutIcon = (ImageView)vcardLayout.findViewById(R.id.icon);
					TextView layoutTitle = (TextView)vcardLayout.findViewById(R.id.title);
					TextView layoutDetail = (TextView)vcardLayout.findViewById(R.id.detail);
					ImageView layoutRight = (ImageView)vcardLayout.findViewById(R.id.right);
					
					layoutIcon.setImageDrawable(currItem.getIcon());
					layoutRight.setVisibility(View.GONE);
					layoutTitle.setText(currItem.getTitle());
					layoutDetail.setText(currItem.getDetail());
				
					if(i==0){
						vcardLayout.setBackgroundResource(R.drawable.list_top_info_bg);
						vcardLayout.setPadding((int)(10*density), (int)(12*density), (int)(5*density), (int)(6*density));
					}else if(i==items.size()-1){
						vcardLayout.setBackgroundResource(R.drawable.list_bottom_info_bg);
						vcardLayout.setPadding((int)(10*density), (int)(6*density), (int)(5*density), (int)(10*density));
					}else{
						vcardLayout.setBackgroundResource(R.drawable.list_center_info_bg);
						vcardLayout.setPadding((int)(10*density), (int)(7*density), (int)(5*density), (int)(7*density));
					}		
					
					// With a single row, the i==0 branch has already applied the top style, so
					// this check must come after it to replace that style with the standalone one.
					if(items.size()==1){
						vcardLayout.setBackgroundResource(R.drawable.list_item_bg);
						vcardLayout.setPadding((int)(10*density), (int)(10*density), (int)(5*density), (int)(10*density));
					}	
					
					layout.addView(vcardLayout);
				}
				
				// Adds a tappable footer whose click is handled by the huoche case in onClick.
				RelativeLayout huocheLayout = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.huoche, null);
				RelativeLayout huoche = (RelativeLayout)huocheLayout.findViewById(R.id.huoche);
				huoche.setOnClickListener(this);
				layout.addView(huocheLayout);
				
			}else{
				// Reached for 144-character text that contains other characters, which is then
				// handled like any other non-ticket text.
				urls = extractUrls(content);
				if(urls.size()>0){
					showUrlList();
				}else{
					showPlainText();
				}
			}		
			
		}else{
			urls = extractUrls(content);
			if(urls.size()>0){
				showUrlList();
			}else{
				showPlainText();
			}
		}
		
	}
	
	
	/**
	 * Parses the text after "CARD:" as ';'-separated key:value entries, removing tabs and newlines
	 * from each entry. COR:, TIL:, URL:, EM:, N: and M: fill org, title, url, email, contactName
	 * and cellPhone. Example: "CARD:N:Ann;M:123;" sets contactName "Ann" and cellPhone "123";
	 * split drops the trailing empty entry.
	 */
	private void parseCardText(){
		
		String vcard = content.substring(5);	
		String items[] = vcard.split(";");
		
		for(int i = 0;i<items.length;i++){
			String item = items[i];
			item = item.replaceAll("\t", "");		
			item = item.replaceAll("\n", "");
			
			// Each tier requires the entry to be longer than its key, so a key with an empty value
			// is ignored. The keys differ in their leading characters, so at most one of them
			// matches any entry.
			if(item.length()>4){
				if(item.substring(0,4).equals("COR:")){
					org = item.substring(4);
				}
				if(item.substring(0,4).equals("TIL:")){
					title = item.substring(4);
				}
				if(item.substring(0,4).equals("URL:")){
					url = item.substring(4);
				}
					
			}
			if(item.length()>3){
				
				if(item.substring(0,3).equals("EM:")){
					email = item.substring(3);
				}
			}
			if(item.length()>2){
				if(item.substring(0,2).equals("N:")){
					contactName = item.substring(2);
				}
				if(item.substring(0,2).equals("M:")){
					cellPhone = item.substring(2);
				}
			}	
		}
		showContact();	
	}
	
	/**
	 * Parses the text after "MECARD:" as ';'-separated entries, testing each against key tiers of
	 * 6, 5, 4, 3 and 2 characters in turn. Only a key followed by at least one character is taken.
	 * Single-value keys overwrite their field, while each TEL: entry is appended to phoneNumbers,
	 * so several numbers survive.
	 */
	private void parseMeCard(){
		
		String vcard = content.substring(7);	
		String items[] = vcard.split(";");
		
		for(int i = 0;i<items.length;i++){
			String item = items[i];
			 
			if(item.length()>6){
				
				if(item.substring(0,6).equals("EMAIL:")){
					email = item.substring(6);
				}else if(item.substring(0,6).equals("PHOTO:")){
					photo = item.substring(6);
				}else if(item.substring(0,6).equals("TITLE:")){
					title = item.substring(6);
				}
			}
			if(item.length()>5){
				if(item.substring(0,5).equals("BDAY:")){
					birthday = item.substring(5);
				}else if(item.substring(0,5).equals("NOTE:")){
					note = item.substring(5);
				}
				
			}
			if(item.length()>4){
				if(item.substring(0,4).equals("TEL:")){
					phoneNumbers.add(item.substring(4));
				}else if(item.substring(0,4).equals("URL:")){
					url = item.substring(4);
				}
				else if(item.substring(0,4).equals("ORG:")){
					org = item.substring(4);
				}
				else if(item.substring(0,4).equals("ADR:")){
					address = item.substring(4);
				}
				else if(item.substring(0,4).equals("TIL:")){
					// TIL: fills title only if nothing has set it yet. A TITLE: entry, however,
					// overwrites title whenever it appears, even after a TIL: entry.
					if(TextUtils.isEmpty(title)){
						title = item.substring(4);
					}
				}
				
			}
			if(item.length()>3){
				if(item.substring(0,3).equals("FN:")){
					fullName = item.substring(3);
				}
				
			}
			if(item.length()>2){
				if(item.substring(0,2).equals("N:")){
					contactName = item.substring(2);
					String temp[] = contactName.split(";");
					if(temp.length>=2){
						contactName = temp[1]+temp[0];
					}
						
				}
			}	
		}
		showContact();	
	}
	
	/**
	 * Handles text beginning with BEGIN:VCARD. If the VERSION: line that follows a newline
	 * contains "4.0", the lines are parsed by hand and shown. Otherwise, including when no such
	 * line exists, parseVCardLibrary handles the text.
	 */
	private void parseVCard4(){
		
		int index = content.indexOf("\nVERSION:");
		
		if(index>0){
			
			int endIndex = content.indexOf("\n", index+1);
			// The slice runs from the newline before VERSION: to the next newline, so it starts
			// with '\n'. "4.0" can therefore only be found at index 1 or later, which is why the
			// test below is > 0.
			String version = content.substring(index, endIndex);
			
			int versionIndex = version.indexOf("4.0");
			if(versionIndex>0){
				//显示
				String vcard = content.substring(11);	
				String items[] = vcard.split("\n");
				
				for(int i = 0;i<items.length;i++){
					String item = items[i];
					 
					if(item.length()>6){
						
						if(item.substring(0,6).equals("EMAIL:")){
							email = item.substring(6);
						}else if(item.substring(0,6).equals("PHOTO:")){
							photo = item.substring(6);
						}else if(item.substring(0,6).equals("TITLE:")){
							title = item.substring(6);
						}
					}
					if(item.length()>5){
						if(item.substring(0,5).equals("BDAY:")){
							birthday = item.substring(5);
						}else if(item.substring(0,5).equals("NOTE:")){
							note = item.substring(5);
						}
						
					}
					if(item.length()>4){
						// For TEL; lines, the four characters after TYPE= choose the field, in
						// upper or lower case only, and the number is everything after "tel:".
						// Example: "TEL;TYPE=cell:tel:+1-555-0100" gives typeStr "cell" and
						// cellPhone "+1-555-0100". Any other type sets nothing.
						if(item.substring(0,4).equals("TEL;")){
							int typeIndex = item.indexOf("TYPE=");
							String typeStr = item.substring((typeIndex+5), (typeIndex+5+4));
							
							if(typeStr.equals("HOME") || typeStr.equals("home")){
								int telIndex = item.indexOf("tel:");			
								homePhone = item.substring(telIndex+4);
							}else if(typeStr.equals("WORK") || typeStr.equals("work")){
								int telIndex = item.indexOf("tel:");			
								workPhone = item.substring(telIndex+4);
							}else if(typeStr.equals("CELL") || typeStr.equals("cell")){
								int telIndex = item.indexOf("tel:");			
								cellPhone = item.substring(telIndex+4);
							}		
						}
						else if(item.substring(0,4).equals("URL:")){
							url = item.substring(4);
						}
						else if(item.substring(0,4).equals("ORG:")){
							org = item.substring(4);
						}
						else if(item.substring(0,4).equals("ADR;")){
							// For ADR; lines, the four characters after TYPE= again choose home or
							// work. The value starts right after those four letters, so the
							// separator that follows stays in it: "ADR;TYPE=home:;;Main St" gives
							// homeAddress ":;;Main St". Any other type keeps everything after
							// "ADR;" as address.
							int typeIndex = item.indexOf("TYPE=");
							String typeStr = item.substring((typeIndex+5), (typeIndex+5+4));
							
							if(typeStr.equals("HOME") || typeStr.equals("home")){
								int telIndex = typeIndex+9;			
								homeAddress = item.substring(telIndex);
							}else if(typeStr.equals("WORK") || typeStr.equals("work")){
								int telIndex = typeIndex+9;			
								workAddress = item.substring(telIndex);
							}else{
								address = item.substring(4);
							}
							
						}
						
					}
					if(item.length()>3){
						if(item.substring(0,3).equals("FN:")){
							fullName = item.substring(3);
						}
						
					}
					if(item.length()>2){
						if(item.substring(0,2).equals("N:")){
							// The first two ';' parts of the N value are swapped and joined with a
							// space. Example: "Doe;Ann;;;" splits into Doe and Ann, since split
							// drops trailing empties, and gives "Ann Doe".
							contactName = item.substring(2);
							String temp[] = contactName.split(";");
							if(temp.length>=2){
								contactName = temp[1]+" "+temp[0];
							}
								
						}
					}	
				}
				showContact();
				return;
				
			}else{
				parseVCardLibrary();
			}
			
		}else{
			parseVCardLibrary();		
		}
		
	}
	
	//采用a_vcard库进行解析，失败时按纯文本显示
	private void parseVCardLibrary(){
		
		// The parser builds a VNode tree from the text, and every property of every node is mapped
		// onto the contact fields. If one text holds several cards, later values overwrite earlier
		// ones.
		VCardParser parser = new VCardParser();
        VDataBuilder builder = new VDataBuilder();
        
        try {
        	boolean parsed = parser.parse(content, "UTF-8", builder);
            if (!parsed) {
                // A false result is turned into an exception so it takes the same catch path, and
                // the same plain-text fallback, as parser errors.
                throw new VCardException("vCard parser error");
            }

            for (VNode vnode : builder.vNodeList) {

                for (PropertyNode node : vnode.propList) {
                	
                	if("N".equals(node.propName)){
                		contactName = node.propValue;
                		String temp[] = contactName.split(";");
    					if(temp.length>=2){
    						contactName = temp[1]+" "+temp[0];
    					}
                	}else if("FN".equals(node.propName)){
                		fullName = node.propValue;
                	}else if("TEL".equals(node.propName)){
                        // TEL is mapped by its TYPE parameters. With exactly one type, HOME, WORK
                        // or CELL picks the field. With two or more, only the first two are
                        // examined: FAX together with WORK in either order gives faxNumber,
                        // otherwise HOME, WORK and CELL are tried in that order. With no type, the
                        // value goes to phone. Example: WORK,FAX gives faxNumber; HOME,CELL gives
                        // homePhone.
                        Object types[] = node.paramMap_TYPE.toArray();
                        
                        if(types.length==1){
                        	if("HOME".equals(types[0])){
                        		homePhone = node.propValue;
                        	}else if("WORK".equals(types[0])){
                        		workPhone = node.propValue;
                        	}else if("CELL".equals(types[0])){
                        		cellPhone = node.propValue;
                        	}
                        }else if(types.length>1){
                        	if((types[0].equals("FAX") && types[1].equals("WORK"))
                        			|| (types[1].equals("FAX") && types[0].equals("WORK"))){
                        		faxNumber = node.propValue;
                        	}else if("HOME".equals(types[0]) || "HOME".equals(types[1])){
                        		homePhone = node.propValue;
                        	}else if("WORK".equals(types[0]) || "WORK".equals(types[1])){
                        		workPhone = node.propValue;
                        	}else if("CELL".equals(types[0]) || "CELL".equals(types[1])){
                        		cellPhone = node.propValue;
                        	}
                        }else{
                        	phone = node.propValue;
                        }
                        
                      
                    } else if("EMAIL".equals(node.propName)){
                    	
                        Object types[] = node.paramMap_TYPE.toArray();
                        
                        if(types.length>0){
                        	email = node.propValue;
                        }
                        email = node.propValue;
                        
                    }else if("URL".equals(node.propName)){
                    	
                    	 url = node.propValue;
                    	 
                     }else if("ORG".equals(node.propName)){
                    	
                    	 org = node.propValue;
                    	 
                    }else if("TITLE".equals(node.propName)){
                    	
                    	title = node.propValue;
                    	 
                    }else if("ADR".equals(node.propName)){
                    	
                    	// ADR looks only at its first TYPE parameter. A typed address that is
                    	// neither HOME nor WORK sets nothing; an untyped one goes to address.
                    	Object types[] = node.paramMap_TYPE.toArray();
                        if(types.length>0){
                        	if("HOME".equals(types[0])){
                        		homeAddress = node.propValue;
                        	}else if("WORK".equals(types[0])){
                        		workAddress = node.propValue;
                        	}
                        }else{
                        	address = node.propValue;
                        }   
                       
                    }else if("PHOTO".equals(node.propName)){
                    	
                    	photo = node.propValue;
                    	 
                    }else if("BDAY".equals(node.propName)){
                    	
                    	birthday = node.propValue;
                    	 
                    }else if("NOTE".equals(node.propName)){
                    	
                    	 note = node.propValue;
                    	 
                    }
                    
                }

            } 
            // showContact runs inside the try, so an exception raised while building the contact
            // view also leads to showPlainText.
            showContact();
        } catch (Exception e) {
        	e.printStackTrace();
        	showPlainText();
        }
	}
	
	 /**
	  * Collects, in order of appearance, every non-overlapping match of a loose URL pattern. A
	  * match has an optional scheme (https, http, ftp, rtsp or mms, followed by "://"), optional
	  * user parts, then word characters joined by a dot or slash, and continues up to a comma,
	  * semicolon, space or line break. Example: "see example.com/a, then" yields "example.com/a".
	  * Text with no dot or slash between word characters yields an empty list.
	  */
	 private static List<String> extractUrls(String content) { 
	        List<String> result = new ArrayList<String>();
	       
	        String regex = "((https|http|ftp|rtsp|mms)?://)?(([0-9a-z_!~*'().&=+$%-]+:)?([0-9a-z_!~*'().&=+$%-]+@)?([0-9a-z_!~*'().&=+$%-]))?(\\w+([-.]\\w+)*[/.].\\w+([-.]\\w+)*)([^,; \\r\\n]*)";
	        Pattern pattern = Pattern.compile(regex);

	        Matcher matcher = pattern.matcher(content);
	        while(matcher.find()){
	        	result.add(matcher.group());
	        }        
	        return result;
	  }
	 
	 
	 /**
	  * Records the whole text as a type-3 history entry whose summary is the text itself. It then
	  * shows the header, with date and code image, and a footer carrying the text.
	  */
	 private void showPlainText(){
		 //保存到历史记录
		 HistoryManager manager = new HistoryManager();
		 HistoryItem item = new HistoryItem(3, content, content, "", session, "", -1, "", "", "", "");
		 manager.addHistory(item);
		 
		 //显示
		 LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
		 layout.setPadding((int)(10*density), 0, (int)(10*density), 0);

		 LinearLayout textHead = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.url_text_head, null);
		 // This local TextView hides the content field, which is why the field is reached below
		 // through FMTwoDimensionCodeActivity.this.content and this.content.
		 TextView content = (TextView)textHead.findViewById(R.id.content);
		 TextView dateView = (TextView)textHead.findViewById(R.id.date);
		 dateView.setText(date);
		 
		 // The header's own text view is hidden, so the text appears only once, in the footer.
		 content.setVisibility(View.GONE);
		 ImageView imageView = (ImageView)textHead.findViewById(R.id.image);
		 qrImage = HistoryManager.getInstance().getQrImage(FeimaorApplication.getInstance().getUtil().getMD5Str(FMTwoDimensionCodeActivity.this.content));
			
		 if(qrImage==null)
			 qrImage = BitmapUtil.toBitmap(BitmapUtil.loadResource(R.drawable.wares_load_fail));
				
		  imageView.setImageBitmap(qrImage);
		  
		  LinearLayout copy = (LinearLayout)textHead.findViewById(R.id.copy);
		  LinearLayout transpond = (LinearLayout)textHead.findViewById(R.id.transpond);		
				
		  copy.setOnClickListener(this);
		  transpond.setOnClickListener(this);
				
		  layout.addView(textHead);
		
			LinearLayout plainTextFoot = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.vcard_footer, null);
			TextView text = (TextView)plainTextFoot.findViewById(R.id.text);
					
			text.setText(this.content);
			
		    layout.addView(plainTextFoot);	
		
	 }
	
	 private void showUrlList(){
		 
		for(int i =0;i<urls.size();i++){
			String currUrl = urls.get(i);
			//判断是否为邮件地址
			Pattern mailPattern = Pattern.compile("^[a-zA-Z][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$");
			Matcher mailMatcher = mailPattern.matcher(currUrl);
			if(mailMatcher.matches()){ 
				InfoItem item = new InfoItem(8, "Email:", currUrl, getResources().getDrawable(R.drawable.vcard_email));
				items.add(item);
				
			}else{//网址处理	
				
				if(currUrl.startsWith("http://") || currUrl.startsWith("https://") || currUrl.startsWith("ftp") || currUrl.startsWith("rtsp") || currUrl.startsWith("mms")){
					
					
				}else{
					currUrl = "http://"+currUrl;
				}
				
				InfoItem item = new InfoItem(9, getString(R.string.FMTwoDimensionCodeActivity_url), currUrl, getResources().getDrawable(R.drawable.vcard_url));
				items.add(item);	
			}			
		}
		// The history summary covers at most the first two rows, as label plus value, separated by
		// a newline when there are two.
		if(items.size()==1){
			String summary = items.get(0).getTitle()+items.get(0).getDetail();
			//保存到历史记录
		    
		    HistoryManager manager = new HistoryManager();
		    HistoryItem item = new HistoryItem(2, content, summary, "", session, "", -1, "", "", "", "");
			manager.addHistory(item);
			
		}else if(items.size()>=2){
			String summary = items.get(0).getTitle()+items.get(0).getDetail()+"\n"+items.get(1).getTitle()+items.get(1).getDetail();
			HistoryManager manager = new HistoryManager();
		    HistoryItem item = new HistoryItem(2, content, summary, "", session, "", -1, "", "", "", "");
			manager.addHistory(item);
			
		}
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
		layout.setPadding((int)(10*density), 0, (int)(10*density), 0);
		//第一行：ICON+url
		LinearLayout textHead = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.url_text_head, null);
				
		TextView dateView = (TextView)textHead.findViewById(R.id.date);
		dateView.setText(date);
				
		ImageView imageView = (ImageView)textHead.findViewById(R.id.image);
				
		qrImage = HistoryManager.getInstance().getQrImage(FeimaorApplication.getInstance().getUtil().getMD5Str(FMTwoDimensionCodeActivity.this.content));
				
		if(qrImage==null)
		 	qrImage = BitmapUtil.toBitmap(BitmapUtil.loadResource(R.drawable.wares_load_fail));
				
		imageView.setImageBitmap(qrImage);
				
		LinearLayout copy = (LinearLayout)textHead.findViewById(R.id.copy);
		LinearLayout transpond = (LinearLayout)textHead.findViewById(R.id.transpond);		
				
		copy.setOnClickListener(this);
		transpond.setOnClickListener(this);
				
		layout.addView(textHead);
				
				
			for(int i = 0; i<items.size();i++){
				InfoItem currItem = (InfoItem) items.get(i);
					
				RelativeLayout vcardLayout = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.vcard_info, null);
					
				ImageView layoutIcon = (ImageView)vcardLayout.findViewById(R.id.icon);
				TextView layoutTitle = (TextView)vcardLayout.findViewById(R.id.title);
				TextView layoutDetail = (TextView)vcardLayout.findViewById(R.id.detail);
				ImageView layoutRight = (ImageView)vcardLayout.findViewById(R.id.right);
					
				// URL rows hide the icon and always show the right-hand arrow, unlike contact
				// rows, where the arrow depends on the row type.
				layoutIcon.setVisibility(View.GONE);
				layoutRight.setVisibility(View.VISIBLE);
				layoutTitle.setText(currItem.getTitle());
				layoutDetail.setText(currItem.getDetail());
				
				if(i==0){
					vcardLayout.setBackgroundResource(R.drawable.list_top_info_bg);
					vcardLayout.setPadding((int)(10*density), (int)(12*density), (int)(5*density), (int)(6*density));
				}else if(i==items.size()-1){
					vcardLayout.setBackgroundResource(R.drawable.list_bottom_info_bg);
					vcardLayout.setPadding((int)(10*density), (int)(6*density), (int)(5*density), (int)(10*density));
				}else{
					vcardLayout.setBackgroundResource(R.drawable.list_center_info_bg);
					vcardLayout.setPadding((int)(10*density), (int)(7*density), (int)(5*density), (int)(7*density));
				}		
				
				if(items.size()==1){
					vcardLayout.setBackgroundResource(R.drawable.list_item_bg);
					vcardLayout.setPadding((int)(10*density), (int)(10*density), (int)(5*density), (int)(10*density));
				}
				
				// The mode codes passed to ItemClickListener match those used in showContact: 3
				// for mail rows, 2 for URL rows.
				if(currItem.getType()==8){
					vcardLayout.setOnClickListener(new ItemClickListener(this, 3, currItem.getDetail()));
				}else if(currItem.getType()==9){
					vcardLayout.setOnClickListener(new ItemClickListener(this, 2, currItem.getDetail()));
				}	
				
				layout.addView(vcardLayout);
			}	
			
		
	        LinearLayout plainTextFoot = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.vcard_footer, null);
			TextView text = (TextView)plainTextFoot.findViewById(R.id.text);
					
			text.setText(content);	
			    
			layout.addView(plainTextFoot);	
		 
	 }
	 
	 /**
	  * Converts the filled fields into rows in a fixed order with type codes 1 to 17, skipping
	  * null or empty fields. When no field is filled, the summary stays null, but a type-1 history
	  * record is still written and the header and footer are still shown.
	  */
	 private void showContact(){
		 if(!TextUtils.isEmpty(contactName)){
			 	
			 	InfoItem name = new InfoItem(1, getString(R.string.FMTwoDimensionCodeActivity_name), contactName, getResources().getDrawable(R.drawable.vcard_name));
			    items.add(name);  	
			}
		 
		 if(!TextUtils.isEmpty(fullName)){
	 	
			 InfoItem fname = new InfoItem(2, getString(R.string.FMTwoDimensionCodeActivity_fname), fullName, getResources().getDrawable(R.drawable.vcard_name));
			 items.add(fname);  	
		 }
		 
			// phone, which only parseVCardLibrary sets for an untyped TEL, takes precedence over
			// the MECARD list. Only when it is empty does each collected number get its own row,
			// all with type 3.
			if(!TextUtils.isEmpty(phone)){
				InfoItem tel = new InfoItem(3, getString(R.string.FMTwoDimensionCodeActivity_tel), phone, getResources().getDrawable(R.drawable.vcard_tel));
				 items.add(tel);
				 
			}else if(phoneNumbers.size()>0){
				 for(int j = 0;j<phoneNumbers.size();j++){
					 String number = phoneNumbers.get(j);
					 
					 InfoItem tel = new InfoItem(3, getString(R.string.FMTwoDimensionCodeActivity_tel), number, getResources().getDrawable(R.drawable.vcard_tel));
					 items.add(tel);
					 
				 }
				 
			 }

			if(!TextUtils.isEmpty(workPhone)){
				InfoItem worktel = new InfoItem(4, getString(R.string.FMTwoDimensionCodeActivity_worktel), workPhone, getResources().getDrawable(R.drawable.vcard_tel));
				 items.add(worktel);
				 
			}
			if(!TextUtils.isEmpty(homePhone)){
				InfoItem hometel = new InfoItem(5, getString(R.string.FMTwoDimensionCodeActivity_hometel), homePhone, getResources().getDrawable(R.drawable.vcard_tel));
				 items.add(hometel);
				 
			}
			if(!TextUtils.isEmpty(cellPhone)){
				InfoItem cell = new InfoItem(6, getString(R.string.FMTwoDimensionCodeActivity_cell), cellPhone, getResources().getDrawable(R.drawable.vcard_cell));
				 items.add(cell);
				 
			}
			if(!TextUtils.isEmpty(faxNumber)){
				InfoItem fax = new InfoItem(7, getString(R.string.FMTwoDimensionCodeActivity_fax), faxNumber, getResources().getDrawable(R.drawable.vcard_fax));
				 items.add(fax);	 
			}
			if(!TextUtils.isEmpty(email)){
				InfoItem thisEmail = new InfoItem(8, getString(R.string.FMTwoDimensionCodeActivity_email), email, getResources().getDrawable(R.drawable.vcard_email));
				 items.add(thisEmail);	 
			}
			if(!TextUtils.isEmpty(url)){
				InfoItem thisUrl = new InfoItem(9, getString(R.string.FMTwoDimensionCodeActivity_url), url, getResources().getDrawable(R.drawable.vcard_url));
				 items.add(thisUrl);	 
			}
			if(!TextUtils.isEmpty(org)){
				InfoItem theOrg = new InfoItem(10, getString(R.string.FMTwoDimensionCodeActivity_org), org, getResources().getDrawable(R.drawable.vcard_org));
				 items.add(theOrg);
			}
			if(!TextUtils.isEmpty(title)){
				InfoItem theTitle = new InfoItem(11, getString(R.string.FMTwoDimensionCodeActivity_title), title, getResources().getDrawable(R.drawable.vcard_title));
				 items.add(theTitle);
			}
			if(!TextUtils.isEmpty(address)){
				InfoItem theAddr = new InfoItem(12, getString(R.string.FMTwoDimensionCodeActivity_addr), address, getResources().getDrawable(R.drawable.vcard_addr));
				 items.add(theAddr);
			}
			if(!TextUtils.isEmpty(workAddress)){
				InfoItem theworkAddr = new InfoItem(13, getString(R.string.FMTwoDimensionCodeActivity_workaddr), workAddress, getResources().getDrawable(R.drawable.vcard_addr));
				 items.add(theworkAddr);
			}
			if(!TextUtils.isEmpty(homeAddress)){
				InfoItem themoneyAddr = new InfoItem(14, getString(R.string.FMTwoDimensionCodeActivity_homeaddr), homeAddress, getResources().getDrawable(R.drawable.vcard_addr));
				 items.add(themoneyAddr);
			}
			if(!TextUtils.isEmpty(photo)){
				InfoItem thePhoto = new InfoItem(15, getString(R.string.FMTwoDimensionCodeActivity_photo), photo, getResources().getDrawable(R.drawable.vcard_photo));
				 items.add(thePhoto);
			}
			if(!TextUtils.isEmpty(birthday)){
				InfoItem theBday = new InfoItem(16, getString(R.string.FMTwoDimensionCodeActivity_bday), birthday, getResources().getDrawable(R.drawable.vcard_bday));
				 items.add(theBday);
			}	
			if(!TextUtils.isEmpty(note)){
				InfoItem theNote = new InfoItem(17, getString(R.string.FMTwoDimensionCodeActivity_note), note, getResources().getDrawable(R.drawable.vcard_note));
				items.add(theNote);
			}		
			
			// As in showUrlList, the summary holds at most the first two rows.
			String summary = null;
			if(items.size()>=2){
				summary = items.get(0).getTitle()+items.get(0).getDetail()+"\n"+items.get(1).getTitle()+items.get(1).getDetail();	
			}else if(items.size()==1){
				summary = items.get(0).getTitle()+items.get(0).getDetail();
				
			}
			//保存到历史记录
		    
		    HistoryManager manager = new HistoryManager();
		    HistoryItem item = new HistoryItem(1, content, summary, "", session, "", -1, "", "", "", "");
			manager.addHistory(item);
			
			LinearLayout layout = (LinearLayout) findViewById(R.id.mainLayout);
				
			layout.setPadding((int)(10*density), 0, (int)(10*density), 0);
			//第一行：ICON+头像
			LinearLayout textHead = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.vcard_head, null);
			
			TextView dateView = (TextView)textHead.findViewById(R.id.date);
			dateView.setText(date);
			
			ImageView imageView = (ImageView)textHead.findViewById(R.id.image);
			
			qrImage = HistoryManager.getInstance().getQrImage(FeimaorApplication.getInstance().getUtil().getMD5Str(content));
			
			if(qrImage==null)
				qrImage = BitmapUtil.toBitmap(BitmapUtil.loadResource(R.drawable.wares_load_fail));
			
			imageView.setImageBitmap(qrImage);
			
			LinearLayout addUser = (LinearLayout)textHead.findViewById(R.id.adduser);
			LinearLayout transpond = (LinearLayout)textHead.findViewById(R.id.transpond);
			
			addUser.setOnClickListener(this);
			transpond.setOnClickListener(this);
			
			layout.addView(textHead);
			
			
			for(int i = 0; i<items.size();i++){
				InfoItem currItem = (InfoItem) items.get(i);
				
				RelativeLayout vcardLayout = (RelativeLayout)LayoutInflater.from(this).inflate(R.layout.vcard_info, null);
				
				ImageView layoutIcon = (ImageView)vcardLayout.findViewById(R.id.icon);
				TextView layoutTitle = (TextView)vcardLayout.findViewById(R.id.title);
				TextView layoutDetail = (TextView)vcardLayout.findViewById(R.id.detail);
				ImageView layoutRight = (ImageView)vcardLayout.findViewById(R.id.right);
				
				layoutIcon.setImageDrawable(currItem.getIcon());
				layoutTitle.setText(currItem.getTitle());
				layoutDetail.setText(currItem.getDetail());
				
				if(i==0){
					vcardLayout.setBackgroundResource(R.drawable.list_top_info_bg);
					vcardLayout.setPadding((int)(10*density), (int)(12*density), (int)(5*density), (int)(6*density));
				}else if(i==items.size()-1){
					vcardLayout.setBackgroundResource(R.drawable.list_bottom_info_bg);
					vcardLayout.setPadding((int)(10*density), (int)(6*density), (int)(5*density), (int)(10*density));
				}else{
					vcardLayout.setBackgroundResource(R.drawable.list_center_info_bg);
					vcardLayout.setPadding((int)(10*density), (int)(7*density), (int)(5*density), (int)(7*density));
				}		
				
				if(items.size()==1){
					vcardLayout.setBackgroundResource(R.drawable.list_item_bg);
					vcardLayout.setPadding((int)(10*density), (int)(10*density), (int)(5*density), (int)(10*density));
				}
				
				// Tap behaviour depends on the row type: phone rows (3 to 6) get mode 1, mail rows
				// (8) mode 3, URL and photo rows (9 and 15) mode 2. Any other row hides the arrow
				// and gets no listener.
				if(currItem.getType()==3 || currItem.getType()==4
						|| currItem.getType()==5 || currItem.getType()==6){
					
					layoutRight.setVisibility(View.VISIBLE);
					vcardLayout.setOnClickListener(new ItemClickListener(this, 1, currItem.getDetail()));
				}else if(currItem.getType()==8){
					vcardLayout.setOnClickListener(new ItemClickListener(this, 3, currItem.getDetail()));
					layoutRight.setVisibility(View.VISIBLE);
				}else if(currItem.getType()==9 || currItem.getType()==15){
					vcardLayout.setOnClickListener(new ItemClickListener(this, 2, currItem.getDetail()));
					layoutRight.setVisibility(View.VISIBLE);
				}else{
					layoutRight.setVisibility(View.GONE);
				}
				
				layout.addView(vcardLayout);
			}
			
			LinearLayout vcardFoot = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.vcard_footer, null);
			TextView text = (TextView)vcardFoot.findViewById(R.id.text);
				
			text.setText(content);
			    
			layout.addView(vcardFoot);
			
	 }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		boolean b = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			FeimaorApplication.getInstance().removeActivity(this);
			b = true;
		}else{
			b = super.onKeyDown(keyCode, msg);
		}
		return b;
	 }
	 
	 
	 @Override
	 public void onClick(View v) {
			switch (v.getId()){
			
				case R.id.back:
					FeimaorApplication.getInstance().removeActivity(this);
					break;
				case R.id.scan:
					// When opened with from 23, scan just removes this screen. Otherwise it starts
					// a new FMCaptureActivity with from 24 and the zxing SCAN action, leaving this
					// screen in place.
					if(fromSource==23){
						FeimaorApplication.getInstance().removeActivity(this);
					}else{
						Intent intent = new Intent(FMTwoDimensionCodeActivity.this, FMCaptureActivity.class);
						intent.putExtra("from", 24);
						intent.setAction("com.google.zxing.client.android.SCAN");
						startActivity(intent);
					}
					break;
				case R.id.transpond:
					
					 // Forwarding offers two targets, SMS and email, whose choice
					 // TransmitDialogListener handles. The button labelled cancel has no listener,
					 // so it only dismisses the dialog.
					 String items[] = {getString(R.string.FMTwoDimensionCodeActivity_sms), getString(R.string.FMTwoDimensionCodeActivity_emailbox)};
				  		
					 AlertDialog dialog = new AlertDialog.Builder(this).
					  	 setTitle(getString(R.string.FMTwoDimensionCodeActivity_change)).
					  	 setPositiveButton(getString(R.string.cancel), null).
					  	 setItems(items, new TransmitDialogListener(this)).
					  	 create();
					
					 dialog.show();
			
					 break;
					
				case R.id.huoche:
					// Opens the ticket help page in FMWebviewActivity through its "url" extra.
					Intent intent2 = new Intent(this, FMWebviewActivity.class);
				    intent2.putExtra("url", "http://page.app.example/help/Train_ticket.htm");
					startActivity(intent2);
					break;
					
				case R.id.copy:
					
					ClipboardManager clip = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);        
			    	// Copies the trimmed raw text, not the parsed fields.
			    	clip.setText(content.trim());
			    	
					ToastUtil.makeText(this, getString(R.string.FMTwoDimensionCodeActivity_copy), 0).show();
					break;
					
				case R.id.adduser:
					Intent addContact = new Intent(Intent.ACTION_INSERT);
					
					// Each setType call replaces the type set before it, so only the last MIME
					// type stays on the intent.
					addContact.setType("vnd.android.cursor.dir/person");
					addContact.setType("vnd.android.cursor.dir/contact");
					addContact.setType("vnd.android.cursor.dir/raw_contact");
					
					String name;
					
					// The contact name prefers fullName and falls back to contactName; the extra
					// is left out when both are empty.
					if(TextUtils.isEmpty(fullName)){
						name = contactName;
					}else{
						name = fullName;
					}
					if(!TextUtils.isEmpty(name)){
						addContact.putExtra("name",name);
					}
					
					// cellPhone fills the primary slot. The secondary slot takes homePhone, else
					// phone, else the last MECARD number. workPhone fills the third slot. Type
					// codes 2, 1 and 3 go with the cell, secondary and work slots respectively,
					// and an empty value leaves its pair of extras out.
					if(!TextUtils.isEmpty(cellPhone)){
						addContact.putExtra("phone",cellPhone);
						addContact.putExtra("phone_type",2);
					}
					if(!TextUtils.isEmpty(homePhone)){
						addContact.putExtra("secondary_phone",homePhone);				
						addContact.putExtra("secondary_phone_type",1);
					
					}else if(!TextUtils.isEmpty(phone)){
						addContact.putExtra("secondary_phone",phone);				
						addContact.putExtra("secondary_phone_type",1);
					
					}else if(phoneNumbers.size()>0){
						addContact.putExtra("secondary_phone",phoneNumbers.get(phoneNumbers.size()-1));				
						addContact.putExtra("secondary_phone_type",1);
					
					}
					if(!TextUtils.isEmpty(workPhone)){
						addContact.putExtra("tertiary_phone",workPhone);
						addContact.putExtra("tertiary_phone_type",3);
					}	
					
					if(!TextUtils.isEmpty(email)){
						addContact.putExtra("email",email);
					}
					
					// Only one postal address is passed, chosen as address, then homeAddress, then
					// workAddress.
					String addr = null;
					if(!TextUtils.isEmpty(address)){
						addr = address;
					}else if(!TextUtils.isEmpty(homeAddress)){
						addr = homeAddress;
					}else if(!TextUtils.isEmpty(workAddress)){
						addr = workAddress;
					}
					
					if(!TextUtils.isEmpty(addr)){
						addContact.putExtra("postal",addr);
					}
					
					if(!TextUtils.isEmpty(org)){
						addContact.putExtra("company",org);
					}	
					
					if(!TextUtils.isEmpty(title)){
						addContact.putExtra("job_title",title);
					}				
					
					if(!TextUtils.isEmpty(note)){
						addContact.putExtra("notes",note);
					}
					
					startActivity(addContact); 
					
					break;
					
				default:
					break;
			}
	}
	 
	 
	@Override
	public void onResume() {
		super.onResume();
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		FeimaorApplication.getInstance().getCacheManager().releaseBitmap(R.drawable.home_bg);
		FeimaorApplication.getInstance().getCacheManager().releaseBitmap(R.drawable.esau_barcode_bg);
		
		//释放Bitmap
		if(qrImage!=null && (!qrImage.isRecycled())){
			qrImage.recycle();
			qrImage = null;
		}
		
		if(cachedBitmap!=null && (!cachedBitmap.isRecycled())){
			cachedBitmap.recycle();
			cachedBitmap = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A new receiver for the app's broadcast action is registered each time the screen starts.
		// onStop unregisters that same instance, so every registration is paired with one
		// unregistration across start and stop cycles.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.albetra.feimaor");

		receiver = new AppBroadcastReceiver(this);

		registerReceiver(receiver, filter);
	}

	@Override
	protected void onStop() {
		super.onStop();

		unregisterReceiver(receiver);
	}
}
