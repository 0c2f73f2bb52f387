/*
 * Lets the user add a goods item, passed in as intent extras, to a new shopping plan whose name is
 * typed in this dialog. The shared plans list feeds PlanListAdapter: its first entry is a
 * create-new label and the rest are the plan names held by PlanManager. While editing is true,
 * cancel and back close the name editor and bring the list back instead of finishing. Save checks
 * the name, then adds and saves a plan, adds and saves one PlanDetail for the goods, builds the
 * plan's tip text and finishes. Item clicks, text changes and keyboard state are handled by helper
 * listener classes that are given this activity.
 */
package com.albetra.feimaor.plan;

import a_vcard.android.text.TextUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.albetra.feimaor.FeimaorApplication;
import com.albetra.feimaor.R;
import com.albetra.feimaor.model.PlanData;
import com.albetra.feimaor.model.PlanDetail;
import com.albetra.feimaor.view.KeyboardLayout;
import com.albetra.feimaor.view.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class FMPlanListDialog extends Activity implements View.OnClickListener {
	ListView planList;
	EditText nameEdit;
	Button saveButton;
	RelativeLayout editLayout;
	private List plans;
	private PlanListAdapter adapter;
	private KeyboardLayout keyboardLayout;
	float density = FeimaorApplication.getInstance().getUtil()
			.getDisplayMetrics().density;

	String goodsId;
	String goodsName;
	String remark;
	String promotionContent;
	/**
	 * editing is true while the name editor is shown and decides whether cancel, save and back act
	 * on the editor or finish the activity; editClosed is set when back or cancel closes the
	 * editor.
	 */
	boolean editing = false;
	boolean editClosed = false;
	String draft = "";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.plan_list_dialog);
		Intent intent = getIntent();

		goodsId = intent.getStringExtra("goodsId");
		goodsName = intent.getStringExtra("goodsName");
		remark = intent.getStringExtra("remark");
		promotionContent = intent.getStringExtra("promotionContent");

		keyboardLayout = (KeyboardLayout) findViewById(R.id.keyboardLayout);
		keyboardLayout.setOnClickListener(this);
		keyboardLayout.setOnkbdStateListener(new KeyboardStateListener(this));

		plans = new ArrayList();
		// Fills plans before the adapter is built; the adapter receives this same list object, so
		// later refreshPlans calls change its rows in place.
		refreshPlans();

		nameEdit = (EditText) findViewById(R.id.edit);
		editLayout = (RelativeLayout) findViewById(R.id.editLayout);
		String defaultName = PlanManager.getInstance().getDefaultPlanName();
		nameEdit.setText(defaultName);
		// Puts the cursor after the default name so typing appends to it.
		nameEdit.setSelection(defaultName.length());
		nameEdit.addTextChangedListener(new NameTextWatcher(this));

		Button cancleButton = (Button) findViewById(R.id.cancle);
		saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(this);
		saveButton.setVisibility(View.GONE);
		cancleButton.setOnClickListener(this);

		planList = (ListView) findViewById(R.id.list);
		adapter = new PlanListAdapter(this, getApplicationContext(), plans);
		planList.setAdapter(adapter);

		planList.setOnItemClickListener(new PlanItemClickListener(this));
	}

	/**
	 * Rebuilds plans with the create-new label at index 0, so each plan name sits one position
	 * after its index in PlanManager.getPlans(); two stored plans A and B give [label, A, B].
	 */
	private void refreshPlans() {

		plans.clear();
		plans.add(getString(R.string.FMPlanListDialog_new_create));
		for (int i = 0; i < PlanManager.getInstance().getPlans().size(); i++) {
			String planName = ((PlanData) PlanManager.getInstance().getPlans().get(i)).getName();
			plans.add(planName);
		}
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean handler = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back while editing hides the editor, shows the list again and posts ExitEditRunnable
			// after 400 ms; returning true in both branches consumes the key.
			if (editing) {
				editing = false;
				editClosed = true;

				nameEdit.setVisibility(View.GONE);
				editLayout.setVisibility(View.GONE);
				saveButton.setVisibility(View.GONE);
				planList.setVisibility(View.VISIBLE);
				nameEdit.postDelayed(new ExitEditRunnable(this), 400);
				handler = true;
			} else {
				finish();
				handler = true;
			}
			break;
		default:
			handler = super.onKeyDown(keyCode, event);
			break;
		}
		return handler;
	}

	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.cancle:
			if (editing) {
				editing = false;
				editClosed = true;

				nameEdit.setVisibility(View.GONE);
				editLayout.setVisibility(View.GONE);
				saveButton.setVisibility(View.GONE);
				planList.setVisibility(View.VISIBLE);
				nameEdit.postDelayed(new CancelEditRunnable(this), 400);
			} else {
				finish();
			}
			break;
		case R.id.save:
			if (editing) {
				String name = nameEdit.getText().toString();
				if (TextUtils.isEmpty(name)) {
					ToastUtil.makeText(
							this,
							getString(R.string.FMEditPlanDetailNameActivity_name_empty),
							Toast.LENGTH_SHORT).show();
					// A rejected name, empty or already used, keeps the editor open and posts a
					// follow-up runnable after 400 ms.
					nameEdit.postDelayed(new EmptyNameRunnable(this), 400);
				} else if (PlanManager.getInstance().containsName(name)) {
					ToastUtil.makeText(this,
							getString(R.string.FMEditPlanNameActivity_edit),
							Toast.LENGTH_SHORT).show();
					nameEdit.postDelayed(new DuplicateNameRunnable(this), 400);
				} else {

					editing = false;
					nameEdit.setVisibility(View.GONE);
					editLayout.setVisibility(View.GONE);
					saveButton.setVisibility(View.GONE);
					planList.setVisibility(View.VISIBLE);

					refreshPlans();

					ToastUtil.makeText(
							this,
							getString(R.string.FMPlanListDialog_add_success),
							Toast.LENGTH_SHORT).show();
					// 收藏当前商品
					String time = PlanManager.getInstance().getCurrentTime();
					PlanData pd = new PlanData(0, name, 0, time, "",
							goodsName);
					PlanManager.getInstance().addPlan(pd);
					// If saving fails, removeUnsavedPlan undoes the addPlan above and no detail is
					// created.
					boolean result = PlanManager.getInstance().savePlan(pd);
					if (!result) {
						PlanManager.getInstance().removeUnsavedPlan();
					} else {
						// Takes the new plan's id from the first entry of getPlans(), relying on
						// the plan just added being at index 0.
						int id = ((PlanData) PlanManager.getInstance().getPlans().get(0)).getId();
						PlanDetail pdt = new PlanDetail(0, id, goodsName, "",
								"1", remark, goodsId,
								promotionContent,0);
						PlanManager.getInstance().addPlanDetail(pdt);

						result = PlanManager.getInstance().savePlanDetail(pdt);
						if (result) {
							List tpd = PlanManager.getInstance().getPlanDetails(id);
							String tipContent = "";
							// the tip lists at most three goods names
							for (int i = 1; i <= tpd.size(); i++) {
								// With five details, i runs 1, 2, 3 and stops at i = 4 because 3 -
								// 4 < 0, so only the first three goods names are joined.
								if ((3 - i) < 0) {
									break;
								}

								tipContent = tipContent
										+ " "
										+ getString(R.string.FMBarcodeHistoryActivity_potin)
										+ " " + ((PlanDetail) tpd.get(i - 1)).getGoodsName();

							}
							((PlanData) PlanManager.getInstance().getPlans().get(0))
									.setTipContent(tipContent);
						} else {
							PlanManager.getInstance().removeUnsavedPlanDetail();
						}
					}
					// The dialog finishes after any accepted name, whether or not the saves
					// succeeded.
					finish();
				}
			} else {
				finish();
			}
			break;
		// A click on the outer keyboard layout closes the dialog.
		case R.id.keyboardLayout:
			finish();
			break;
		default:
			break;
		}
	}
}
