/*
 * Shows a list of promotion categories and returns the one the user taps. The incoming intent
 * supplies the current id, a title for entry 2 and the ids to show; after recreation, saved state
 * supplies them instead. These ids index a static table of twelve entries, and the chosen entries
 * are copied into typesUsed, which the adapter renders. Tapping a row whose id differs from the
 * current one returns RESULT_OK with that id, while tapping the current one, the cancel menu item
 * or the back key returns RESULT_CANCELED.
 */
package com.albetra.promotion;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.albetra.BaseActionBarActivity;
import com.albetra.FmTmApplication;
import com.albetra.R;
import com.albetra.entity.PromotionTypeEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 限时优惠主类型列表
 */
public class PromotionTypeActivity extends BaseActionBarActivity {

	private int ptypeid; // 限时优惠主类型
	private String typeTitle; // 主类型类别名
	private ArrayList<Integer> typelist; // 限时优惠主类型id列表（该列表才是真正列表要显示的内容）
	/**
	 * Static, so it outlives the activity and is shared by every instance; each entry's position
	 * equals its id, which lets the ids in typelist index it directly.
	 */
	private static List<PromotionTypeEntity> types = new ArrayList<PromotionTypeEntity>(); // 限时优惠主类型列表-总
	/**
	 * Starts with entry 0, followed by the entry for each non-zero id in typelist in that order;
	 * the adapter's row positions index this list.
	 */
	private List<PromotionTypeEntity> typesUsed = new ArrayList<PromotionTypeEntity>(); // 限时优惠主类型列表-使用列表
	private ListView list; // 列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 内容主页面
		setContentView(R.layout.activity_promotion_type);
		
		// 不显示左侧返回键
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		
		// 设置标题
		setMiddleView(FmTmApplication.getInstance().getMiddleTextInActionBar(getString(R.string.promotion_type)));
		
		// A non-null bundle means the activity is being recreated, so the values written in
		// onSaveInstanceState are used instead of the intent extras.
		if (savedInstanceState != null) {
			// 获取恢复数据
			ptypeid = savedInstanceState.getInt("ptypeid");
			typeTitle = savedInstanceState.getString("typeTitle");
			typelist = savedInstanceState.getIntegerArrayList("typeIdList");
		} else {
			// 获取传递过来的数据
			ptypeid = getIntent().getIntExtra("ptypeid", 0);
			typeTitle = getIntent().getStringExtra("typeTitle");
			// The caller must supply this list, because the loop below iterates it without a null
			// check.
			typelist = getIntent().getIntegerArrayListExtra("typeIdList");
		}
		
		// 初始化静态列表
		if (types.size() < 12) {
			types.clear();
			initTypes();
		}

		// 添加列表中的内容
		typesUsed.add(types.get(0)); // 全部促销（默认）
		// Example: typelist [0, 2, 5] gives rows for ids 0, 2 and 5; the 0 is skipped because
		// entry 0 was already added first.
		for (int typeId : typelist) {
			if (typeId != 0) {
				// Entry 2 is renamed on every creation because the static table may have been
				// built earlier with another title.
				if (typeId == 2) // 推荐
					types.get(2).setTypename(typeTitle);
				
				typesUsed.add(types.get(typeId));
			}
		}
		
		// 主类型列表
		list = (ListView) findViewById(R.id.list);
		list.setAdapter(new TypeAdapter());
		// 单击事件
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Compares the tapped entry's id, not its row position, with the current id.
				int checkid = typesUsed.get(position).getPtypeid();
				if (checkid != ptypeid) {
					Intent intent = new Intent();
					intent.putExtra("ptypeid", checkid);
					setResult(RESULT_OK, intent);
					exit();
				} else {
					back();
				}
			}
		});

	}

	@Override
	public void changeSkin() {

	}

	/**
	 * 主类型列表适配
	 */
	private class TypeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return typesUsed.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates a row only when no recycled view is given; a recycled row reuses the holder
			// stored in its tag, so findViewById is not repeated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View
						.inflate(PromotionTypeActivity.this, R.layout.item_promotion_type, null);
				holder.icon = (ImageView) convertView.findViewById(R.id.image_icon);
				holder.title = (TextView) convertView.findViewById(R.id.text_title);
				holder.descp = (TextView) convertView.findViewById(R.id.text_descp);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			PromotionTypeEntity item = typesUsed.get(position);
			holder.icon.setImageResource(item.getTypeicon());
			holder.title.setText(item.getTypename());
			// Colour follows row position, not id, so whichever entries fall in the second and
			// third rows are shown in orange.
			if (position == 1 || position == 2) // 精选、推荐
				holder.title.setTextColor(getResources().getColor(R.color.orange));
			else
				holder.title.setTextColor(getResources().getColor(R.color.black));
			holder.descp.setText(item.getTypedescp());

			return convertView;
		}
	}

	/**
	 * 
	 * 类描述：ViewHolder
	 */
	private class ViewHolder {
		ImageView icon;
		TextView title;
		TextView descp;
	}
	
	/**
	 * Saves the same three keys that onCreate reads back on recreation.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("ptypeid", ptypeid);
		outState.putString("typeTitle", typeTitle);
		outState.putIntegerArrayList("typeIdList", typelist);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_category, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_cancel) {
			back();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { // 返回
			back();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Shared by the cancel menu item, the back key and a tap on the already-current entry.
	 */
	private void back() {
		setResult(RESULT_CANCELED);
		exit();
	}
	
	/**
	 * 初始化类型列表
	 */
	private void initTypes() {
		PromotionTypeEntity item_00 = new PromotionTypeEntity(0, "全部促销",
				"所有商品促销", "全部", R.mipmap.promotion_type_00);
		PromotionTypeEntity item_01 = new PromotionTypeEntity(1, "本期精选",
				"\"样例小组\"精选优惠商品！", "精选", R.mipmap.promotion_type_01);
		PromotionTypeEntity item_02 = new PromotionTypeEntity(2, typeTitle,
				"优惠特卖/礼品买赠/商家限时促销活动！", "推荐", R.mipmap.promotion_type_02);
		PromotionTypeEntity item_03 = new PromotionTypeEntity(3, "零食、糖果、保健品",
				"巧克力/饼干零食/干果特产/营养保健", "零食", R.mipmap.promotion_type_03);
		PromotionTypeEntity item_04 = new PromotionTypeEntity(4, "饮料、酒水、乳制品",
				"酒水/茗茶/运动/碳酸饮料/奶类饮品", "饮品", R.mipmap.promotion_type_04);
		PromotionTypeEntity item_05 = new PromotionTypeEntity(5, "米面粮油、干货调料、主/熟食",
				"米面粮油/干货调料/有机食品/主食厨房", "粮油", R.mipmap.promotion_type_05);
		PromotionTypeEntity item_06 = new PromotionTypeEntity(6, "蔬果生鲜、冷冻",
				"蔬菜/水果/肉类/海鲜/蛋禽/冻品/冰淇淋", "生鲜", R.mipmap.promotion_type_06);
		PromotionTypeEntity item_07 = new PromotionTypeEntity(7, "个人护理",
				"化妆品/香水/洗发沐浴/生活健康/护理", "个护", R.mipmap.promotion_type_07);
		PromotionTypeEntity item_08 = new PromotionTypeEntity(8, "居家百货、清洁用品",
				"百货家居/清洁/整理/纸制品/汽车用品", "居家", R.mipmap.promotion_type_08);
		PromotionTypeEntity item_09 = new PromotionTypeEntity(9, "母婴用品、玩具",
				"奶粉/母婴保健/婴孕服饰/玩具/学生用品", "母婴", R.mipmap.promotion_type_09);
		PromotionTypeEntity item_10 = new PromotionTypeEntity(10, "纺织服饰、鞋帽内衣",
				"儿童服装/男女服饰/鞋帽配饰/家居布艺", "服饰", R.mipmap.promotion_type_10);
		PromotionTypeEntity item_11 = new PromotionTypeEntity(11, "家电、电脑、3C数码",
				"手机数码/电脑周边/时尚影音/家用电器", "电器", R.mipmap.promotion_type_11);
		// 添加到列表
		types.add(item_00);
		types.add(item_01);
		types.add(item_02);
		types.add(item_03);
		types.add(item_04);
		types.add(item_05);
		types.add(item_06);
		types.add(item_07);
		types.add(item_08);
		types.add(item_09);
		types.add(item_10);
		types.add(item_11);
	}

}
