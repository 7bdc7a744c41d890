/*
 * Wraps a Shape as a building record, copying its id, geometry, access list and its name and type
 * properties. toShape turns it back into a Shape that carries only those two properties. Floors
 * are kept apart from the Shape, keyed by floor number, and the caller adds or removes them.
 */
package com.mirivex.indoor;

import android.util.SparseArray;

import com.mirivex.links.sdk.Shape;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Building {
    public static final String TYPE = "BUILDING";  
    public static final String KEY_TYPE = "type";
    public static final String KEY_NAME = "name";
    
    private String id;
    private String name;
    private String type;
    private String geometry;
    private SparseArray<Floor> floors = null;
    private Map<String, String> acl;
    
    public Building(Shape shape) {
        Map<String, String> props = shape.getProperties();
        id = shape.getId();
        name = props.get(KEY_NAME);
        type = props.get(KEY_TYPE);
        geometry = shape.getGeometry();
        floors = new SparseArray<Floor>();
        acl = shape.acl;
    }

    Shape toShape() {
        Shape shape = new Shape();
        Map<String, String> props = new HashMap<String, String>();
        shape.id = id;
        props.put(KEY_NAME, name);
        props.put(KEY_TYPE,type);
        shape.setProperties(props);
        shape.geometry = geometry;
        shape.acl = acl;
        return shape;
    }
    
    public String getId() {
        return id;
    }
    
    public String getName() {
        return name;
    }
    
    public String getGeometry() {
        return geometry;
    }
    
    /**
     * A floor whose number is already present replaces the earlier one, so two floors with the
     * same number cannot both be held.
     */
    public void addFloor(Floor f) {
        floors.put(f.getFloor(), f);
    }
    public void removeFloor(Floor f) {
        floors.remove(f.getFloor());
    }
    
    /**
     * Returns the live array, so anything the caller adds or removes changes this building.
     */
    public SparseArray<Floor> getFloors() {
        return floors;
    }
    
    /**
     * Copies the values in SparseArray index order, which is ascending floor number: floors added
     * as 2, -1, 0 come out as -1, 0, 2.
     */
    public ArrayList<Floor> getFloorsList() {
        ArrayList<Floor> list = new ArrayList<Floor>(floors.size());
        for (int i = 0; i< floors.size(); i++) {
            list.add(floors.valueAt(i));
        }
        return list;
    }
}
