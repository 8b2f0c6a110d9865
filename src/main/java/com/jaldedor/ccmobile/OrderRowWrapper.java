/*
 * Holds the child views of one order row so an adapter looks each one up at most once per row
 * view. The constructor keeps only the row; each getter calls findViewById by id on its first
 * call, stores the result and returns the stored reference after that.
 */
package com.jaldedor.ccmobile;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class OrderRowWrapper {

	private View baseView;
	
	private ImageView imageView1;
	public int pos;
	private CheckBox chkSelected;
	private TextView OrderNo;
	private TextView ServiceType;
	private TextView PickupCo;
	private TextView Street;
	private TextView PackageCount;
	private int cDegree;
	
	/**
	 * All child references start out null, so no lookup happens until a getter is first called.
	 */
	public OrderRowWrapper(View base) {
		baseView = base;
		this.OrderNo=null;
		this.ServiceType=null;
		this.PickupCo=null;
		this.Street=null;
		this.PackageCount=null;
		this.imageView1=null;
		this.chkSelected=null;
		this.cDegree = 90;
	}
	public ImageView getImage() {
		// If the layout has no view with this id, findViewById returns null. The field then stays
		// null and the lookup is repeated on every call; the other getters work the same way.
		if (imageView1 == null) {
			imageView1 = (ImageView) baseView.findViewById(R.id.imageView1);
		}
		return(imageView1);
	}
	public TextView getServiceType() {
		if (ServiceType == null) {
			ServiceType = (TextView) baseView.findViewById(R.id.ServiceType);
		}
		return (ServiceType);
	}
	public TextView getPickupCo() {
		if (PickupCo == null) {
			PickupCo = (TextView) baseView.findViewById(R.id.PickupCo);
		}
		return (PickupCo);
	}
	public TextView getStreet() {
		if (Street == null) {
			Street = (TextView) baseView.findViewById(R.id.Street);
		}
		return (Street);
	}
	public TextView getPackageCount() {
		if (PackageCount == null) {
			PackageCount = (TextView) baseView.findViewById(R.id.PackageCount);
		}
		return (PackageCount);
	}
	public TextView getOrderNo() {
		if (OrderNo == null) {
			OrderNo = (TextView) baseView.findViewById(R.id.OrderNo);
		}
		return (OrderNo);
	}
	public CheckBox getCheckbox() {
		if (chkSelected == null) {
			chkSelected = (CheckBox) baseView.findViewById(R.id.chkSelected);
		}
		return(chkSelected);
	}
}
