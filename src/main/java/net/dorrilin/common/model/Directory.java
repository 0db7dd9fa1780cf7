/*
 * Holds one directory whose group data is kept as raw JSON strings and parsed again on each read.
 * updateFromJson copies the server fields but never sets organizationID. getRoleGroups and
 * setAccounts both walk roleGroups in step with that organization's "roleGroupHasAccounts" boolean
 * array from orgDetails, so an index passed to setAccounts counts only the flagged groups,
 * matching positions in getRoleGroups' list. getVips resolves an organization's VIP keys through
 * vipDetails, and the two getAll methods merge id lists across groups into one array without
 * duplicates.
 */
package net.dorrilin.common.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.PLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "Directory")
public class Directory {
	@DatabaseField(columnName = "_id", id = true) private int id;
	@DatabaseField private String name;
	@DatabaseField private String type;
	@DatabaseField private String orgDetails;
	@DatabaseField private String orgGroups;
	@DatabaseField private String roleGroups;
	@DatabaseField private String vips;
	@DatabaseField private String vipDetails;
	@DatabaseField private int organizationID;
	
	@Override
	public String toString() {
		return String.format("<Directory:%s>", this.id);
	}
	
	public static Directory fromJSON(JSONObject json) {
		Directory dir = new Directory();
		updateFromJson(dir, json);
		return dir;
	}
	
	/**
	 * Missing keys become "" or 0, and nested objects or arrays arrive as their JSON text through
	 * optString, which is why these columns hold JSON strings.
	 */
	public static void updateFromJson(Directory dir, JSONObject json) {
		dir.id = json.optInt("id");
		dir.name = json.optString("name");
		dir.type = json.optString("type");
		dir.orgDetails = json.optString("orgDetails");
		dir.orgGroups = json.optString("orgGroups");
		dir.roleGroups = json.optString("roleGroups");
		dir.vips = json.optString("vips");
		dir.vipDetails = json.optString("vipDetails");
	}
	
	public JSONArray getOrgGroups() {
		return PLUtil.parseJsonArray(this.orgGroups);
	}
	
	/**
	 * With role groups [A, B, C] and flags [true, false, true] for orgID, the result is [A, C]. A
	 * missing organization entry, malformed JSON or a flag array shorter than the groups is
	 * logged, and the groups collected so far are returned, possibly none.
	 */
	public List<JSONObject> getRoleGroups(int orgID) {
	    JSONArray ref = PLUtil.parseJsonArray(this.roleGroups);
	    List<JSONObject> roleGroups = new ArrayList<JSONObject>();
        if (ref != null) {
            try {
                JSONObject refDetails = PLUtil.parseJsonObject(this.orgDetails).getJSONObject(String.valueOf(orgID));
                JSONArray refMap = refDetails.getJSONArray("roleGroupHasAccounts");
                for (int i = 0; i < ref.length(); i++) {
                    if (refMap.getBoolean(i)) {
                        roleGroups.add(ref.getJSONObject(i));
                    }
                }
            } catch (JSONException e) {
                PLLog.printStackTrace(e);
            } catch (NullPointerException e) {
                PLLog.printStackTrace(e);
            }
        }
        return roleGroups;
	}
	
	/**
	 * index counts only the flagged groups: with flags [true, false, true], index 1 targets C at
	 * position 2. The accounts array replaces any earlier one under accountDict[orgID], and
	 * roleGroups is serialized again. An index beyond the flagged count changes nothing.
	 * synchronized keeps concurrent edits on one instance from overwriting each other's string.
	 */
	public synchronized void setAccounts(int index, int orgID, JSONArray accounts) {
	    JSONArray ref = PLUtil.parseJsonArray(this.roleGroups);
	    if (ref != null) {
	        try {
	            JSONObject refDetails = new JSONObject(this.orgDetails).getJSONObject(String.valueOf(orgID));
	            JSONArray refMap = refDetails.getJSONArray("roleGroupHasAccounts");
	            int realIndex = 0;
	            
	            for (int i = 0; i < ref.length(); i++) {
	                if (refMap.getBoolean(i)) {
	                    if (index == realIndex) {
        	                JSONObject roleGroup = ref.getJSONObject(i);
        	                JSONObject orgOverride = roleGroup.optJSONObject("accountDict");
        	                if (orgOverride == null) {
        	                    orgOverride = new JSONObject();
        	                    roleGroup.put("accountDict", orgOverride);
        	                }
        	                // Reads back the same accountDict object that was found or just added
        	                // above.
        	                roleGroup.getJSONObject("accountDict").put(String.valueOf(orgID), accounts);
        	                this.roleGroups = ref.toString();
	                    }
	                    realIndex++;
	                }
	            }
	        } catch (JSONException e) {
	            PLLog.printStackTrace(e);
	        } catch (NullPointerException e) {
	            PLLog.printStackTrace(e);
	        }
	    }
	}
	
	/**
	 * vips maps an organization id string to an array of keys into vipDetails. Keys with no entry
	 * in vipDetails are skipped, and if either string parses to null the list is empty.
	 */
	public List<JSONObject> getVips(int organizationID) {
		ArrayList<JSONObject> vips = new ArrayList<JSONObject>();
		JSONObject vipList = PLUtil.parseJsonObject(this.vips);
		JSONObject vipGroups = PLUtil.parseJsonObject(this.vipDetails);
		
		if (vipList == null || vipGroups == null) {
			return vips; //empty list
		}
		
		JSONArray orgVips = vipList.optJSONArray(String.valueOf(organizationID));
		
		if (orgVips != null) {
			for (int i = 0; i < orgVips.length(); i++) {
				JSONObject vip = vipGroups.optJSONObject(orgVips.optString(i));
				if (vip != null) {
					vips.add(vip);
				}
			}
		}
		
		return vips;
	}
	
	public boolean isOrgDirectory() {
		return "ORG".equals(this.type);
	}

	public int getId() {
		return this.id;
	}

	/**
	 * The HashSet drops ids repeated across groups and does not keep their order. A malformed
	 * group is logged and ends the loop, but ids gathered before it are still returned.
	 */
	public JSONArray getAllRoleIDs() {
		Set<Number> roleIDs = new HashSet<Number>();
		try {
			JSONArray roles = new JSONArray(this.roleGroups);
			for (int i = 0; i < roles.length(); i++) {
				roleIDs.addAll(PLUtil.integerListFromJSONArray(roles.getJSONObject(i).getJSONArray("roleIDs")));
			}
		} catch (JSONException e) {
			PLLog.error("Error reading directory role groups", e);
		}
		return new JSONArray(roleIDs);
	}

	/**
	 * Works like getAllRoleIDs, reading "organizationIDs" from each entry of orgGroups.
	 */
	public JSONArray getAllOrganizationIDs() {
		Set<Number> orgIDs = new HashSet<Number>();
		try {
			JSONArray orgs = new JSONArray(this.orgGroups);
			for (int i = 0; i < orgs.length(); i++) {
				orgIDs.addAll(PLUtil.integerListFromJSONArray(orgs.getJSONObject(i).getJSONArray("organizationIDs")));
			}
		} catch (JSONException e) {
			PLLog.error("Error reading directory org groups", e);
		}
		return new JSONArray(orgIDs);
	}

}
