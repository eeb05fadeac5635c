/*
 * Holds one geofence's id, centre, radius, notification text and sound, and parses lists of them
 * from JSON. GeofenceManager reads these fields to register fences and to look fences up by id.
 */
package com.pridelia.choblet.location;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Fence 
{
	public int Id;
	public double Lat;
	public double Lng;
	public float RadiusInMeters;
	public String Title;
	public String Message;
	public String Sound;
	
	public static List<Fence> parse(String content)
	{
		List<Fence> fences;
		
		try
		{
			fences = Fence.parse(new JSONArray(content));
		}
		catch(JSONException ex)
		{
			// Unparsable text gives an empty list, never null, so callers can iterate the result
			// directly.
			fences = new ArrayList<Fence>();
		}
		
		return fences;
	}
	
	public static List<Fence> parse(JSONArray jsonFences)
	{
		List<Fence> fences = new ArrayList<Fence>();
		
		for (int i = 0; i < jsonFences.length(); i++)
		{
			try
			{
				// Each element needs all of id, lat, lon, distance, title, message and sound; a
				// missing or mistyped key skips only that element, and the rest are kept.
				JSONObject js = jsonFences.getJSONObject(i);
				
				Fence fence = new Fence();
				fence.Id = js.getInt("id");
				fence.Lat = js.getDouble("lat");
				fence.Lng = js.getDouble("lon");
				fence.RadiusInMeters = (float)js.getDouble("distance");
				fence.Title = js.getString("title");
				fence.Message = js.getString("message");
				fence.Sound = js.getString("sound");
				
				fences.add(fence);
			}
			catch(JSONException ex)
			{
                ex.printStackTrace();
			}
		}
		
		return fences;
	}
}
