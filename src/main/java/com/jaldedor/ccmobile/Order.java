/*
 * A plain data holder for one pickup order: order number, service type, pickup company name,
 * pickup street and package count. Each field is read and written through its own getter and
 * setter, with no checks or defaults.
 */
package com.jaldedor.ccmobile;

public class Order {
	private int OrderNo;
	private String ServiceType;
	private String PickupCompanyName;
	private String PickupStreet;
	private int PackageCount;

	/**
	 * The constructor does not take a service type, so ServiceType stays null until setServiceType
	 * is called, and GetServiceType returns null before then.
	 */
	public Order(int pOrderNo, String pPickupCompanyName
			, String pPickupStreet, int pPackageCount) {
		this.OrderNo=pOrderNo;
		this.PickupCompanyName=pPickupCompanyName;
		this.PickupStreet=pPickupStreet;
		this.PackageCount=pPackageCount;
		}

	public void setOrderNo(int pOrderNo) {
		OrderNo = pOrderNo;
	}
	public int getOrderNo() {
		return OrderNo;
	}
	public void setServiceType(String pServiceType) {
		ServiceType = pServiceType;
	}
	public String GetServiceType() {
		return ServiceType;
	}	
	public void setPickupCompanyName(String pPickupCompanyName) {
		PickupCompanyName = pPickupCompanyName;
	}
	public String getPickupCompanyName() {
		return PickupCompanyName;
	}
	public void setPickupStreet(String pPickupStreet) {
		PickupStreet = pPickupStreet;
	}
	public String getPickupStreet() {
		return PickupStreet;
	}
	public void setPackageCount(int pPackageCount) {
		PackageCount = pPackageCount;
	}
	public int getPackageCount() {
		return PackageCount;
	}
	
}
