/*
 * Turns an order JSON object into an OrderDetails with typed shipments, items and reprints, and
 * builds the localized status lines shown for each shipment. convertObject is the single entry
 * point. Its "order" case fills the order fields and maps the numeric state to OrderState. It then
 * either adds one placeholder shipment (on hold, cancelled) or converts each nested "ship", "item"
 * and "reprint" object through the same method. The status builders read LocaleUtils strings while
 * parsing, and getShipforAttempt later picks one parsed shipment and rewords its printing status
 * for a product type.
 */
package com.alnoro.jallator.workflow.pages.account;

import com.alnoro.jallator.LocaleUtils;
import com.alnoro.jallator.tools.JsonUtils;
import com.zalrolix.fpfr.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderDetails {
	public String orderId;
	public String dateOrdered;
	public int state; // 8 a printing 13 a on hold 9 a cancel 6 a shipped 16 a auto_sending
	public String shipStateType;
	public boolean isDesignatedVendor;
	public boolean isDesignatedProduct;
	public boolean isReprinted;
	public boolean isIpsDone;
	public boolean showReorderButton;
	public boolean canChangeAddress;
	public boolean showChangeAddressButton;
	public String addressId;
	public String albumId;
	/**
	 * Holds the whole input order object re-serialized, nested arrays included.
	 */
	public String rawJson;
	public boolean isPrintableReady;
	public boolean isAlbumReady;
	public String previewUrl;
	public boolean canCancel;
	public boolean showCancelButton;
	public boolean isContentBlocked;

	/**
	 * Serialized copies of the "ship" and "reprints" arrays; they stay null when the array is
	 * absent, and shipsJson also stays null for on-hold and cancelled orders because those skip
	 * ship parsing.
	 */
	String shipsJson;
	String reprintsJson;
	public ArrayList<Shipment> shipments = new ArrayList<>();
	public ArrayList<Item> items = new ArrayList<>();
	public ArrayList<Reprint> reprints = new ArrayList<>();
	/**
	 * The "order" case always overwrites this from state, so a missing or unknown state ends as
	 * error.
	 */
	public OrderState orderState = OrderState.auto_sending;
	public boolean isPhotosRemoved;
	
	public long lastUpdated;
	
	public int paFlag;
	
	public String url;

	public enum OrderState {
		auto_sending,
		printing,
		shipped,
		cancelled,
		error,
		on_hold
	}

	/**
	 * Any code not listed becomes error, including the 0 that optInt yields for a missing "state";
	 * e.g. 7 gives error while 13 gives on_hold.
	 */
	public static OrderState convertOrderStateType(int state) {
		OrderState result = OrderState.error;
		switch (state) {
		case 9:
			result = OrderState.cancelled;
			break;
		case 8:
			result = OrderState.printing;
			break;
		case 6:
			result = OrderState.shipped;
			break;
		case 16:
			result = OrderState.auto_sending;
			break;
		case 13:
			result = OrderState.on_hold;
			break;
		default:
			break;
		}
		return result;
	}

	public enum ShipState {
		shipped_not_late,
		shipped_late,
		shipped_very_late,
		shipped_dormant,
		error
	}

	/**
	 * Matches exact, case-sensitive labels; anything else, such as the empty string optString
	 * returns for a missing "state" or "late" in lower case, maps to error. A null argument would
	 * throw NullPointerException from the String switch.
	 */
	public static ShipState convertShipStateType(String state) {
		ShipState result;
		switch (state) {
		case "Not Late":
			result = ShipState.shipped_not_late;
			break;
		case "Late":
			result = ShipState.shipped_late;
			break;
		case "Very Late":
			result = ShipState.shipped_very_late;
			break;
		case "Dormant":
			result = ShipState.shipped_dormant;
			break;
		default:
			result = ShipState.error;
			break;
		}
		return result;
	}

	/**
	 * Neither flag set gives the printing or reprinting text with an arrive-by date, shipped only
	 * gives ship-on plus arrive-by, and delivered gives ship-on plus delivered-on whatever
	 * isShipped says. The three branches cover every flag combination, so all four text fields are
	 * always set; the primary pair uses the long dates and the secondary pair the short ones.
	 */
	static private ShipStatus buildShipMessages(String shipStateType, boolean isShipped, boolean isDelivered, boolean isReprinted, String shippedDate, String deliveredDate,
			String shippedDateShort, String deliveredDateShort) {
		ShipStatus status = new ShipStatus();
		status.shipState = convertShipStateType(shipStateType);

		if (!isShipped && !isDelivered) {
			// Not shipped yet.
			// Show the expected arrival date.
			status.primaryStatus = LocaleUtils.getString(isReprinted ? R.string.TXT_REPRINTING : R.string.TXT_PRINTING);
			status.primaryDate = String.format(LocaleUtils.getString(R.string.TXT_ARRIVE_BY), deliveredDate);

			status.secondaryStatus = LocaleUtils.getString(isReprinted ? R.string.TXT_REPRINTING : R.string.TXT_PRINTING);
			status.secondaryDate = String.format(LocaleUtils.getString(R.string.TXT_ARRIVE_BY), deliveredDateShort);

		} else if (isShipped && !isDelivered) {
			// Shipped but not delivered yet.
			if (status.shipState == ShipState.shipped_dormant) {
				// delivered, shipped on ...
				status.primaryStatus = String.format(LocaleUtils.getString(R.string.TXT_SHIP_ON), shippedDate);
				status.primaryDate = String.format(LocaleUtils.getString(R.string.TXT_DELIVERED_ON), deliveredDate);

				status.secondaryStatus = String.format(LocaleUtils.getString(R.string.TXT_SHIP_ON), shippedDateShort);
				status.secondaryDate = String.format(LocaleUtils.getString(R.string.TXT_DELIVERED_ON), deliveredDateShort);
			} else {
				// Any other ship state, including error from an unknown label, still shows an
				// arrive-by date.
				status.primaryStatus = String.format(LocaleUtils.getString(R.string.TXT_SHIP_ON), shippedDate);
				status.primaryDate = String.format(LocaleUtils.getString(R.string.TXT_ARRIVE_BY), deliveredDate);

				status.secondaryStatus = String.format(LocaleUtils.getString(R.string.TXT_SHIP_ON), shippedDateShort);
				status.secondaryDate = String.format(LocaleUtils.getString(R.string.TXT_ARRIVE_BY), deliveredDateShort);
			}
		} else if (isDelivered) {
			// Delivered.
			status.primaryStatus = String.format(LocaleUtils.getString(R.string.TXT_SHIP_ON), shippedDate);
			status.primaryDate = String.format(LocaleUtils.getString(R.string.TXT_DELIVERED_ON), deliveredDate);

			status.secondaryStatus = String.format(LocaleUtils.getString(R.string.TXT_SHIP_ON), shippedDateShort);
			status.secondaryDate = String.format(LocaleUtils.getString(R.string.TXT_DELIVERED_ON), deliveredDateShort);
		}

		return status;
	}

	/**
	 * Only the status texts are set; dates stay null and shipState keeps its shipped_not_late
	 * default.
	 */
	static private ShipStatus buildCancelledMessage() {
		ShipStatus status = new ShipStatus();
		status.primaryStatus = LocaleUtils.getString(R.string.TXT_CANCELLED);
		status.secondaryStatus = LocaleUtils.getString(R.string.TXT_CANCELLED);

		return status;
	}

	static private ShipStatus buildOnHoldMessage() {
		ShipStatus status = new ShipStatus();
		status.primaryStatus = LocaleUtils.getString(R.string.TXT_ON_HOLD);
		// The secondary line is an empty string rather than null, unlike the unset dates.
		status.secondaryStatus = "";

		return status;
	}
	
	/**
	 * Any name other than "order", "ship", "item" or "reprint", or a null argument, yields null,
	 * so callers cast the result to the type matching the name. Missing keys fall back to empty
	 * strings, 0 or false.
	 */
	static public Object convertObject(JSONObject obj, String nodeName) {
		if (obj == null || nodeName == null)
			return null;

		switch (nodeName) {
		case "order":
			OrderDetails order = new OrderDetails();
			order.orderId = obj.optString("id");
			order.dateOrdered = obj.optString("date_ordered");
			order.shipStateType = obj.optString("shipStateType");
			order.isIpsDone = JsonUtils.optBoolean(obj, "is_ips_done", false);
			order.addressId = obj.optString("address_id");
			// The isNull check turns both a missing key and an explicit JSON null into an empty
			// string.
			order.albumId = obj.isNull("album_id") ? "" : obj.optString("album_id", "");
			order.canCancel = JsonUtils.optBoolean(obj, "can_cancel", false);
			order.showCancelButton = JsonUtils.optBoolean(obj, "show_cancel_button", false);
			order.canChangeAddress = JsonUtils.optBoolean(obj, "can_change_address", false);
			order.showChangeAddressButton = JsonUtils.optBoolean(obj, "show_change_address_button", false);
			order.showReorderButton = JsonUtils.optBoolean(obj, "show_reorder_button", false);
			order.state = obj.optInt("state");
			order.isDesignatedVendor = JsonUtils.optBoolean(obj, "is_designated_vendor", false);
			order.isDesignatedProduct = JsonUtils.optBoolean(obj, "is_designated_product", false);
			order.isReprinted = JsonUtils.optBoolean(obj, "is_reprinted", false);
			order.isPrintableReady = obj.optBoolean("is_printable_ready");
			order.isAlbumReady = obj.optBoolean("is_album_ready");
			order.addressId = obj.optString("address_id");
			order.previewUrl = obj.optString("preview_url");
			order.isPhotosRemoved = JsonUtils.optBoolean(obj, "is_photos_removed", false);
			order.isContentBlocked = JsonUtils.optBoolean(obj, "content_block", false);
			order.paFlag = obj.optInt("is_pa");
			order.url = obj.optString("url");
			// Must follow the read of state, since the branch below depends on it.
			order.orderState = convertOrderStateType(order.state);
			if (order.orderState == OrderState.on_hold) {
				Shipment shipment = new Shipment();
				shipment.status = buildOnHoldMessage();
				order.shipments.add(shipment);
				
			} else if (order.orderState == OrderState.cancelled) {
				Shipment shipment = new Shipment();
				shipment.status = buildCancelledMessage();
				order.shipments.add(shipment);
				
			} else {
				// isNull is true for a missing key and for JSON null, so such orders end with no
				// shipments; non-object array entries are skipped.
				if (!obj.isNull("ship")) {
					JSONArray ships = obj.optJSONArray("ship");
					for (int i = 0; i < ships.length(); i++) {
						JSONObject shipObj = ships.optJSONObject(i);
						if (shipObj != null) {
							Shipment shipment = (Shipment) convertObject(shipObj,  "ship");
							// The nested conversion built a status with reprint false; it is
							// rebuilt so the printing text follows the order's isReprinted flag,
							// e.g. a reprinted order not yet shipped shows the reprinting text.
							shipment.status = buildShipMessages(shipment.state, shipment.isShipped, shipment.isDelivered, order.isReprinted, shipment.shippedDate, shipment.deliveredDate, shipment.shippedDateShort,
								shipment.deliveredDateShort);
							order.shipments.add(shipment);
						}
					}
					order.shipsJson = ships.toString();
				}
			}

			// Items and reprints are parsed for every order state, unlike shipments.
			if (!obj.isNull("items")) {
				JSONArray items = obj.optJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject itemObj = items.optJSONObject(i);
					if (itemObj != null) {
						order.items.add((Item) convertObject(itemObj,  "item"));
					}
				}
			}

			if (!obj.isNull("reprints")) {
				JSONArray items = obj.optJSONArray("reprints");
				for (int i = 0; i < items.length(); i++) {
					JSONObject itemObj = items.optJSONObject(i);
					if (itemObj != null) {
						order.reprints.add((Reprint) convertObject(itemObj, "reprint"));
					}
				}
				order.reprintsJson = items.toString();
			}

			order.rawJson = obj.toString();
			return order;
			
		case "ship":
			Shipment shipment = new Shipment();
			shipment.attempt = obj.optInt("attempt");

			shipment.productTypeId = obj.optInt("product_type_id");
			shipment.productTypeId2 = obj.optInt("product_type_id_2");
			shipment.trackingNo = obj.optString("tracking_no");
			
			// tracking_no_list is optional; each entry is stored as a string, and the single
			// trackingNo field is kept as well.
			JSONArray tracking_nos = obj.optJSONArray("tracking_no_list");
			if (tracking_nos != null) {
				for (int j= 0; j < tracking_nos.length(); j++) { 
					shipment.trackingNos.add(tracking_nos.optString(j));
				}
			}
			
			shipment.isShipped = JsonUtils.optBoolean(obj, "is_shipped", false);
			shipment.isDelivered = JsonUtils.optBoolean(obj, "is_delivered", false);
			shipment.shippedDate = obj.optString("shipped");
			shipment.deliveredDate = obj.optString("delivered");
			shipment.shippedDateShort = obj.optString("shipped_s");
			shipment.deliveredDateShort = obj.optString("delivered_s");

			// Seconds from the server become milliseconds, e.g. 1500 becomes 1500000; a missing
			// value stays 0.
			shipment.shippedTs = obj.optLong("shipped_ts") * 1000;
			shipment.deliveredTs = obj.optLong("delivered_ts") * 1000;

			shipment.state = obj.optString("state");

			shipment.canReprint = JsonUtils.optBoolean(obj, "can_reprint", false);
			shipment.canNotReprintReason = obj.optString("can_not_reprint_reason");
			shipment.reprintWarningTitle = obj.optString("reprint_warning_title");
			shipment.reprintWarningMessage = obj.optString("reprint_warning_message");

			// Built with reprint false because a lone shipment has no order flag; the "order" case
			// replaces it.
			shipment.status = buildShipMessages(shipment.state, shipment.isShipped, shipment.isDelivered, false, shipment.shippedDate, shipment.deliveredDate, shipment.shippedDateShort,
					shipment.deliveredDateShort);

			return shipment;
		case "item":
			Item item = new Item();
			item.attempt = obj.optInt("attempt");
			item.itemId = obj.optString("id");
			item.title = obj.optString("title");

			item.productTypeId = obj.optInt("product_type_id");
			item.productTypeId2 = obj.optInt("product_type_id_2");

			item.quantity = obj.optInt("quantity");

			item.state = obj.optInt("state");

			return item;
		case "reprint":
			Reprint reprint = new Reprint();
			reprint.attempt = obj.optInt("attempt");
			reprint.dateShipped = obj.optString("date_shipped");
			reprint.optionId = obj.optString("option_id");
			reprint.quantity = obj.optInt("quantity");

			reprint.abbr = obj.optString("abbr");
			reprint.title = obj.optString("title");

			reprint.productTypeId = obj.optInt("product_type_id");
			reprint.productTypeId2 = obj.optInt("product_type_id_2");

			reprint.previewUrl = obj.optString("preview_url");

			return reprint;

		default:
			return null;
		}
	}

	/**
	 * One delivery attempt of an order; attempt is the key getShipforAttempt matches on, and
	 * status holds the display text derived from the flags and dates.
	 */
	public static class Shipment {
		public String state;
		public ShipStatus status = new ShipStatus();
		public int attempt;

		public String trackingNo;
		public ArrayList<String> trackingNos = new ArrayList<String>();
		
		public int productTypeId;
		public int productTypeId2;
		public boolean isShipped;
		public boolean isDelivered;
		public String shippedDate;
		public String deliveredDate;
		public String shippedDateShort;
		public String deliveredDateShort;
		public long shippedTs;
		public long deliveredTs;

		public boolean canReprint;
		public String canNotReprintReason;
		public String reprintWarningTitle;
		public String reprintWarningMessage;
	}

	/**
	 * The primary pair carries long dates and the secondary pair short ones, as buildShipMessages
	 * fills them.
	 */
	static public class ShipStatus {
		public ShipState shipState = ShipState.shipped_not_late;

		public String primaryStatus;
		public String primaryDate;

		public String secondaryStatus;
		public String secondaryDate;
	}

	public static class Item {
		public int attempt;
		public int quantity;
		public String itemId;
		public String title;
		public int productTypeId;
		public int productTypeId2;
		public int state;
	}

	public static class Reprint {
		public int attempt;
		public int productTypeId;
		public int productTypeId2;
		public String optionId;
		public int quantity;
		public String dateShipped;
		public String previewUrl;
		public String title;
		public String abbr;
	}

	/*
	 * Returns a copy of the shipment for the given attempt, with the printing
	 * status reworded according to the product type.
	 * */
	public static Shipment getShipforAttempt(int productTypeId, int attempt, int state, ArrayList<Shipment> shipments) {
		// State 9 maps to cancelled in convertOrderStateType, so the list is ignored and a fresh
		// cancelled status is returned.
		if (state == 9) {
			Shipment ship = new Shipment();
			ship.status = buildCancelledMessage();
			return ship;
		}

		// With no shipments the result is a blank Shipment whose status has null texts and the
		// shipped_not_late default.
		if (shipments == null || shipments.size() == 0)
			return new Shipment();

		Shipment matched = null;
		for (Shipment shipItem : shipments) {
			if (shipItem.attempt == attempt) {
				matched = shipItem;
				break;
			}
		}

		// With no matching attempt the first shipment is used, e.g. attempts 1 and 2 with a
		// request for 3 return attempt 1's data.
		if (matched == null) {
			matched = shipments.get(0);
		}

		ShipStatus status = new ShipStatus();
		// Only the plain printing text matches, so reprinting, shipped, delivered, on-hold and
		// cancelled texts pass through. Product types -10, 5, 54 and 1 keep the printing text, 2
		// gets the producing text and every other type the manufacturing text.
		if (LocaleUtils.getString(R.string.TXT_PRINTING).equals(matched.status.primaryStatus)) {
			if (productTypeId == -10 || productTypeId == 5 || productTypeId == 54 || productTypeId == 1) {
				status.primaryStatus = matched.status.primaryStatus;
				status.secondaryStatus = matched.status.primaryStatus;
			} else if (productTypeId == 2) {
				status.primaryStatus = LocaleUtils.getString(R.string.TXT_PRODUCING);
				status.secondaryStatus = LocaleUtils.getString(R.string.TXT_PRODUCING);
			} else {
				status.primaryStatus = LocaleUtils.getString(R.string.TXT_MANUFACTURING);
				status.secondaryStatus = LocaleUtils.getString(R.string.TXT_MANUFACTURING);
			}
		} else {
			// Both status lines take the long primary text; only the dates keep their primary and
			// secondary forms.
			status.primaryStatus = matched.status.primaryStatus;
			status.secondaryStatus = matched.status.primaryStatus;
		}

		status.primaryDate = matched.status.primaryDate;
		status.secondaryDate = matched.status.secondaryDate;
		status.shipState = matched.status.shipState;
		
		// Field-by-field copy with the new status; trackingNos is the same list object as in the
		// matched shipment, so a change to one shows in the other.
		Shipment retVal = new Shipment();
		retVal.deliveredTs = matched.deliveredTs;
		retVal.attempt = matched.attempt;
		retVal.canReprint = matched.canReprint;
		retVal.deliveredDate = matched.deliveredDate;
		retVal.deliveredDateShort = matched.deliveredDateShort;
		retVal.isDelivered = matched.isDelivered;
		retVal.isShipped = matched.isShipped;
		retVal.productTypeId = matched.productTypeId;
		retVal.productTypeId2 = matched.productTypeId2;
		retVal.shippedDate = matched.shippedDate;
		retVal.shippedDateShort = matched.shippedDateShort;
		retVal.shippedTs = matched.shippedTs;
		retVal.state = matched.state;
		retVal.status = status;
		retVal.canNotReprintReason = matched.canNotReprintReason;
		retVal.reprintWarningTitle = matched.reprintWarningTitle;
		retVal.reprintWarningMessage = matched.reprintWarningMessage;
		
		retVal.trackingNo = matched.trackingNo;
		retVal.trackingNos = matched.trackingNos;
		return retVal;
	}
}
