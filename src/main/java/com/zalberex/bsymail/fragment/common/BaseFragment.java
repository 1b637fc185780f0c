/*
 * Base for the app's fragments, wiring views to fields by name and sharing host state. A subclass
 * calls init with its root view, which stores the view, the MailApp, a new TabAdapter and, when
 * the host is MainActivity, that activity and its board as bind. Later, onActivityCreated runs
 * inject, which reads view. So init must already have been called, or view is null. inject assigns
 * each matching widget to its field and registers this fragment as the widget's listener. toIntent
 * starts another Activity from the host.
 */
package com.zalberex.bsymail.fragment.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.zalberex.bsymail.MailApp;
import com.zalberex.bsymail.activity.MainActivity;
import com.zalberex.bsymail.adapter.TabAdapter;
import com.zalberex.bsymail.fragment.common.bind.Bind;

import java.lang.reflect.Field;

/**
 * 项目中所有Fragment类的基类
 */
@SuppressLint("ValidFragment")
public class BaseFragment extends Fragment {

	/** app对象 */
	protected MailApp mApp;
	protected MainActivity mainActy;
	protected TabAdapter adapter;
	/** 当前类对象 */
	protected BaseFragment me;
	/** 视图对象 */
	protected View view;

	protected Bind bind;

	/**
	 * 初始化the fragment
	 * 
	 * @param view
	 */
	protected void init(View view) {
		this.view = view;
		mApp = (MailApp) getActivity().getApplicationContext();
		// mainActy and bind stay null under any other host activity.
		if (getActivity() instanceof MainActivity) {
			mainActy = ((MainActivity) getActivity());
			bind = mainActy.board;
		}
		adapter = new TabAdapter(getFragmentManager());
		me = this;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		inject();
	}

	/**
	 * 按字段名查找同名id的控件并注入，同时按控件类型设置监听
	 */
	protected void inject() {

		// getDeclaredFields returns only the concrete subclass's own fields, so inherited fields
		// are never injected.
		Field[] fields = this.getClass().getDeclaredFields();
		Resources res = getResources();
		String packageName = getActivity().getPackageName();
		for (Field field : fields) {
			// A field named btnSend matches R.id.btnSend. A name with no such id gives 0 and the
			// field is skipped.
			int viewId = res.getIdentifier(field.getName(), "id", packageName);
			if (viewId != 0) {
				field.setAccessible(true);

				try {
					View targetView = view.findViewById(viewId);
					if (null == targetView) {
						continue;
					}
					// The field is set before any listener is registered, so it keeps the view
					// even if registration below throws.
					field.set(this, targetView);
					if (RadioGroup.class.isAssignableFrom(field.getType())) {
						// Passing this requires the subclass to implement the matching listener
						// interface. Otherwise invoke throws, and the catch only prints it.
						field.getType()
								.getMethod("setOnCheckedChangeListener",
										RadioGroup.OnCheckedChangeListener.class)
								.invoke(targetView, this);
					} else if (Button.class.isAssignableFrom(field.getType())
							|| ImageView.class.isAssignableFrom(field.getType())
							|| RelativeLayout.class.isAssignableFrom(field.getType())
							|| LinearLayout.class.isAssignableFrom(field.getType())
							|| CheckBox.class.isAssignableFrom(field.getType())) {
						field.getType()
								.getMethod("setOnClickListener",
										View.OnClickListener.class)
								.invoke(targetView, this);
					} else if (ListView.class.isAssignableFrom(field.getType())) {
						field.getType()
								.getMethod("setOnItemClickListener",
										AdapterView.OnItemClickListener.class)
								.invoke(targetView, this);
					} else if (Spinner.class.isAssignableFrom(field.getType())) {
						field.getType().getMethod("setOnItemSelectedListener", AdapterView.OnItemSelectedListener.class).invoke(targetView,
								this);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}

				field.setAccessible(false);
			}
		}
	}
	/**
	 * 页面跳转
	 * @param clz  跳转到的目标Activity
	 * @param bundle  传递给目标Activity的参数
	 */
	public void toIntent(Class clz,Bundle bundle){
		Intent it = new Intent(getActivity(),clz);
		// With a null bundle the Intent carries no extras.
		if(bundle!=null){
			it.putExtras(bundle);
		}
		startActivity(it);
	}
}
