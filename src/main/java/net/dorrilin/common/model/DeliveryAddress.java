/*
 * Models one contact point of an account (a phone number, text number, email or postal address) as
 * an ORMLite row that is filled from server JSON and written back to it. fromJSON maps the
 * server's addressType onto Type and copies the type-specific keys into value and the postal
 * fields, and toJSON reverses that mapping. Labels live in one column as a JSON array string and
 * are parsed lazily into cachedLabels, which fromJSON clears and setLabels rewrites together with
 * the string. getFullAddress assembles a multi-line address from the parts, while
 * getSingleLineAddress flattens the server-supplied fullAddress.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.PLApplication;
import net.dorrilin.common.PLUtil;
import net.dorrilin.common.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "DeliveryAddress")
public class DeliveryAddress implements Serializable {
	/**
	 * Each constant carries apiType, the string the server sends in addressType, while the
	 * ENUM_STRING column stores name().
	 */
	public enum Type {
		PHONE("PhoneNumber"),
		SMS("SMSPhoneNumber"),
		EMAIL("EmailAddress"),
		ADDRESS("Address");
		public final String apiType;
		
		private Type(String apiType) {
			this.apiType = apiType;
		}
		
		/**
		 * proper chooses between two resource strings for PHONE, EMAIL and ADDRESS; SMS has one
		 * string whatever proper is. The final return only satisfies the compiler, since every
		 * constant is handled in the switch.
		 */
		public String toString(boolean proper) {
			switch (this) {
			case PHONE:
				return PLApplication.getContext().getString(proper ? R.string.Phone : R.string.phone);
			case SMS:
				return PLApplication.getContext().getString(R.string.TextSMS);
			case EMAIL:
				return PLApplication.getContext().getString(proper ? R.string.Email : R.string.email);
			case ADDRESS:
				return PLApplication.getContext().getString(proper ? R.string.Address : R.string.address);
			}
			return "";
		}
		
		/**
		 * values() returns a new array on each call, so it is taken once here and shared by both
		 * lookups.
		 */
		private static Type[] cachedValues = Type.values();
		/**
		 * Matches the constant name after upper-casing, so "sms" gives SMS. An unknown name
		 * returns null, and a null name throws NullPointerException at toUpperCase.
		 */
		public static Type fromName(String name) {
			name = name.toUpperCase();
			for (Type address_type : cachedValues) {
				if (address_type.name().equals(name)) {
					return address_type;
				}
			}
			return null;
		}
		
		/**
		 * Exact, case-sensitive match on apiType, so "SMSPhoneNumber" gives SMS; any other string,
		 * including null, gives null.
		 */
		public static Type fromApiType(String api_type) {
			for (Type address_type : cachedValues) {
				if (address_type.apiType.equals(api_type)) {
					return address_type;
				}
			}
			return null;
		}
	}
	/**
	 * A Long rather than long so a locally created address can have no id, which equals() depends
	 * on.
	 */
	@DatabaseField(columnName = "_id", id = true) private Long id;
	/**
	 * Being foreign, only the account's id is written to the accountID column.
	 */
	@DatabaseField(columnName = "accountID", canBeNull = false, foreign = true) private Account account;
	@DatabaseField private Boolean enabled;
	@DatabaseField private Boolean enableAllowed;
	@DatabaseField private Boolean removeAllowed;
	@DatabaseField(dataType = DataType.ENUM_STRING) private Type type;
	@DatabaseField private String value;
	/**
	 * Only ADDRESS uses value2, as its second address line.
	 */
	@DatabaseField private String value2;
	@DatabaseField private String location;
	@DatabaseField private String city;
	@DatabaseField private String state;
	@DatabaseField private String postal;
	@DatabaseField private String latitude;
	@DatabaseField private String longitude;
	/**
	 * Holds the server's ready-made address text; getFullAddress builds its own text and does not
	 * read this.
	 */
	@DatabaseField private String fullAddress;
	@DatabaseField private int order;
	@DatabaseField private String labels; //contains JSON array
	/**
	 * Not a column. It is the parsed form of labels, and null means the next getLabels call parses
	 * the string again.
	 */
	private List<String> cachedLabels;
	
	public DeliveryAddress() {}

	/**
	 * A new local address starts enabled, with enable and remove both permitted, an empty
	 * location and no labels. Its id stays null until one is set.
	 */
	public DeliveryAddress(Account account, Type type) {
		this.account = account;
		this.type = type;
		this.location = "";
		this.labels = "[]";
		this.enabled = removeAllowed = enableAllowed = true;
		
	}
	
	public DeliveryAddress(JSONObject json, Account account) {
		fromJSON(json, account);
	}
	
	@Override
	public String toString() {
		return String.format("<DeliveryAddress:%s>", this.id);
	}
	
	public static DeliveryAddress fromJson(JSONObject json, Account account) {
		return new DeliveryAddress(json, account);
	}
	
	public void fromJSON(JSONObject json, Account account) {
		this.account = account;
		// optLong gives 0 when "id" is absent, so an address parsed here never has a null id.
		this.id = json.optLong("id");
		this.location = json.optString("location");
		this.enabled = json.optBoolean("enable");
		// A "permissions" object is required: optJSONObject returns null without it, and the next
		// line would then throw.
		JSONObject permissions = json.optJSONObject("permissions");
		this.enableAllowed = permissions.optBoolean("enable");
		this.removeAllowed = permissions.optBoolean("remove");
		
		// A missing or unknown addressType leaves type null and skips the switch, so value and the
		// postal fields keep whatever they held before.
		type = Type.fromApiType(json.optString("addressType"));
		if (type != null) {
			switch (type) {
			case PHONE:
			case SMS:
				this.value = json.optString("phoneNumber");
				break;
			case EMAIL:
				this.value = json.optString("emailAddress");
				break;
			case ADDRESS:
				this.value = json.optString("addressLine1");
				this.value2 = json.optString("addressLine2");
				this.city = json.optString("city");
				this.state = json.optString("state");
				this.postal = json.optString("postCode");
				this.fullAddress = json.optString("address");
				this.latitude = json.optString("latitude");
				this.longitude = json.optString("longitude");
				break;
			}
		}
		
		// Labels are kept as a JSON array string
		if (json.has("labels")) {
			// optString on an array value returns the array's JSON text, which getLabels later
			// parses.
			this.labels = json.optString("labels"); 
		} else {
			this.labels = "[]";
		}
		// Clears the parsed labels so the next getLabels call reads the new string.
		cachedLabels = null;
	}
	
	/**
	 * type must be set, because the switch throws on null. location and fullAddress are not
	 * written.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", this.id);
		json.put("enable", this.enabled);
		JSONObject permissions = new JSONObject();
		permissions.put("enable", this.enableAllowed);
		permissions.put("remove", this.removeAllowed);
		json.put("permissions", permissions);
		String field = null;
		switch (type) {
		case PHONE:
		case SMS:
			field = "phoneNumber";
			break;
		case EMAIL:
			field = "emailAddress";
			break;
		case ADDRESS:
			field = "addressLine1";
			// Only ADDRESS adds keys beyond the value itself.
			json.put("addressLine2", this.value2);
			json.put("city", this.city);
			json.put("state", this.state);
			json.put("postCode", this.postal);
			json.put("latitude", this.latitude);
			json.put("longitude", this.longitude);
			break;
		}
		
        JSONArray array = new JSONArray();
        // May parse labels and fill the cache as a side effect.
        List<String> labels = getLabels();
        if (labels != null) {
            for (String s : labels) {
                array.put(s);
            }
        }
        json.put("labels", array);
		
		
		// The value goes in last, under the key chosen by type
		json.put(field, this.value);
		return json;
	}

	public Boolean getEnabled() {
		return this.enabled;
	}
	
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
	
	public String getLocation() {
		return this.location;
	}
	
	public void setLocation(String location) {
		this.location = location;
	}
	
	public String getValue() {
		return this.value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public Account getAccount() {
		return this.account;
	}
	
	public Long getId() {
		return this.id;
	}
	
	public void setId(Long id) {
		this.id = id;
	}

	public Boolean isRemoveAllowed() {
		return this.removeAllowed;
	}
	
	public String getCity() {
		return this.city;
	}
	
	public void setCity(String city) {
		this.city = city;
	}
	
	public String getLatitude() {
		return this.latitude;
	}
	
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	
	public String getLongitude() {
		return this.longitude;
	}
	
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getPostal() {
		return this.postal;
	}
	
	public void setPostal(String postal) {
		this.postal = postal;
	}
	
	public String getState() {
		return this.state;
	}
	
	public void setState(String state) {
		this.state = state;
	}
	
	public Type getType() {
		return this.type;
	}
	
	public void setType(Type type) {
		this.type = type;
	}
	
	public String getValue2() {
		return this.value2;
	}
	
	public void setValue2(String value2) {
		this.value2 = value2;
	}

	/**
	 * Turns each newline into ", ", so "1 Main St\nSpringfield" becomes "1 Main St, Springfield".
	 * Returns null when fullAddress was never set, for example on an address built with the local
	 * constructor.
	 */
	public String getSingleLineAddress() {
	    return this.fullAddress != null ? this.fullAddress.replace("\n", ", ") : null;
	}

	/**
	 * Parts that PLUtil.validateString rejects are skipped. Street lines and city each start a new
	 * line, state joins the city with ", ", and postal joins the state with a space or the city
	 * with ", ". For value "1 Main St", city "Springfield", state "IL", postal "62701" and a
	 * skipped value2, the result is "1 Main St\nSpringfield, IL 62701".
	 */
	public String getFullAddress() {
		String address = "";
		if (PLUtil.validateString(value)) {
			address += value;
		}
		if (PLUtil.validateString(value2)) {
			address += (address.length() != 0 ? "\n" : "") + value2;
		}
		if (PLUtil.validateString(city)) {
			address += (address.length() != 0 ? "\n" : "") + city;
		}
		if (PLUtil.validateString(state)) {
			if (PLUtil.validateString(city)) {
				address += ", " + state;
			} else {
				address += (address.length() != 0 ? "\n" : "") + state;
			}
		}
		if (PLUtil.validateString(postal)) {
			if (PLUtil.validateString(state)) {
				address += " " + postal;
			} else if (PLUtil.validateString(city)) {
				address += ", " + postal;
			} else {
				address += (address.length() != 0 ? "\n" : "") + postal;
			}
		}
		return address;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
	
    /**
     * A labels string that fails to parse yields an empty list, which is cached so the parse is
     * not retried. The returned list is the cache itself, so changes to it show in later calls but
     * not in the stored string until setLabels runs.
     */
    public List<String> getLabels() {
        if (cachedLabels == null) {
            try {
                cachedLabels = PLUtil.stringListFromJSONArray(new JSONArray(this.labels));
            } catch (JSONException e) {
                cachedLabels = new ArrayList<String>();
            }
        } 
        return cachedLabels;
    }


    /**
     * Sets the JSON string and the cache together so the two agree. A null list throws
     * NullPointerException.
     */
    public void setLabels(List<String> labels) {
        JSONArray array = new JSONArray();
        for (String s : labels) {
            array.put(s);
        }
        this.labels = array.toString();
        cachedLabels = PLUtil.newArrayList(labels); 
    }
    
    public boolean hasLabel(String label) {
        return getLabels().contains(label);
    }

    /**
     * Returns true at the first label found; an empty list gives false.
     */
    public boolean hasAnyLabel(List<String> labels) {
        for (String s : labels) {
            if (hasLabel(s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Equality is by id alone, and only for exactly this class, not subclasses. An address without
     * an id equals only itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !obj.getClass().equals(DeliveryAddress.class)) {
            return false;
        } 
        // && binds tighter than ||, so a null id falls through to false unless obj is this same
        // instance.
        return this == obj || this.id != null && this.id.equals(((DeliveryAddress) obj).getId());
    }
}
