/*
 * Holds one animation keyframe: its position p along the path, a mask of LeptonSequence WP_ flags
 * naming the channels it carries, and values for position, rotation, pivot, alpha, UV offset,
 * material swap and COLLADA targets. One constructor builds a COLLADA sample from a sequence, one
 * reads XML attributes, and one reads a JSON object. The XML and JSON constructors negate z,
 * theta, pivZ and dv as they read them. XML takes the mask as given, while JSON builds it from
 * which keys hold numbers. Both mark Lepton.MODEL.hasDUDV when a UV offset is present.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import org.json.JSONObject;
import org.xml.sax.Attributes;

public class Waypoint {
    private static String TAG = "Lepton";
    
    public float p;            // path, key
    public String wpID;
    /**
     * Bit set of LeptonSequence WP_ flags telling which fields below this keyframe supplies.
     */
    public int mask;
    
    public float x;
    public float y;
    public float z;
    
    public float pivX;
    public float pivY;
    public float pivZ;
    
    public float theta;
    public float phi;
    public float psi;
  
    public float du;
    public float dv;

    public float alpha;
    
    public String mat;
    public String swap;
    
    public FilterMaterial filterMaterial;

    //for Collada sequence
    public String targetName;
    public String valueID;
    public float[] value;       //up to 4 values per waypoint
    

    //COLLADA
    public Waypoint(LeptonSequence sequence, float p, float timestamp) {
        this.wpID = "";
        mask = LeptonSequence.WP_COLLADA;

        this.p = p;
        value = new float[4];
        value[0] = timestamp;    //value not matrix
        
        this.targetName = sequence.targetName;
        this.valueID = sequence.valueID;            //opacity, rotateX.ANGLE, transform, location
    }
    
    
    
    public Waypoint(Attributes attrs) {
        // Missing attributes default to 0, except alpha, which defaults to 1; the mask is read
        // directly, not derived.
        wpID = LeptonModel.getStringValue(attrs, "id", null);
        p = LeptonModel.getFloatValue(attrs, "wp", 0);
        mask = LeptonModel.getIntValue(attrs, "mask", 0);
        
        x = LeptonModel.getFloatValue(attrs, "x", 0);
        y = LeptonModel.getFloatValue(attrs, "y", 0);
        z = -LeptonModel.getFloatValue(attrs, "z", 0);

        theta = -LeptonModel.getFloatValue(attrs, "theta", 0);
        phi = LeptonModel.getFloatValue(attrs, "phi", 0);
        psi = LeptonModel.getFloatValue(attrs, "psi", 0);
        
        pivX = LeptonModel.getFloatValue(attrs, "pivX", 0);
        pivY = LeptonModel.getFloatValue(attrs, "pivY", 0);
        pivZ = -LeptonModel.getFloatValue(attrs, "pivZ", 0);
        
        alpha = LeptonModel.getFloatValue(attrs, "alpha", 1);

        du = LeptonModel.getFloatValue(attrs, "du", 0);
        dv = -LeptonModel.getFloatValue(attrs, "dv", 0);
        // Any nonzero UV offset marks the whole model as using offsets.
        if(du!=0 || dv!=0) {
            Lepton.MODEL.hasDUDV = 1;
        }
        
        mat = LeptonModel.getStringValue(attrs, "mat", null);
        swap = LeptonModel.getStringValue(attrs, "swap", null);
        
        filterMaterial = null;

        
        if(Lepton.MODEL.COLLADA) {
            // Only in a COLLADA model with a mask of exactly WP_COLLADA. Up to four
            // space-separated numbers are read and the rest padded with zero: "0.5 1" gives [0.5,
            // 1, 0, 0], and extra tokens are ignored.
            if(mask == LeptonSequence.WP_COLLADA) { 
                targetName = LeptonModel.getStringValue(attrs, "target", null);      //LeptonMaterial
                valueID = LeptonModel.getStringValue(attrs, "valueID", null);            //opacity, rotateX.ANGLE, transform, location        

                String str = LeptonModel.getStringValue(attrs, "value", null);
                String[] tokens = str.split(" ");
                value = new float[4];
                
                for(int i=0; i<4; i++) {
                    if(i < tokens.length)
                        value[i] = Float.parseFloat(tokens[i]);
                    else 
                        value[i] = 0;
                }
            }
        } 

    }
    
    /**
     * optDouble without a default gives NaN for a missing or non-numeric key, which leaves the
     * field at its default and its flag unset: {"x":1} sets WP_POSITION with y and z at 0.
     */
    public Waypoint(JSONObject wp) {
        // A non-string id throws ClassCastException here; a missing one becomes an empty string.
        wpID = (String) wp.opt("id");
        if (wpID == null)
            wpID = "";
        
        p = (float)wp.optDouble("wp", 0);
        
        mask = 0;
        x = (float)wp.optDouble("x");
        if (!Double.isNaN(x))
            mask |= LeptonSequence.WP_POSITION;
        else
            x = 0;
        y = (float)wp.optDouble("y");
        if (!Double.isNaN(y))
            mask |= LeptonSequence.WP_POSITION;
        else
            y = 0;
        // Negating NaN still gives NaN, so the presence test after the negation still works.
        z = -(float)wp.optDouble("z");
        if (!Double.isNaN(z))
            mask |= LeptonSequence.WP_POSITION;
        else
            z = 0;
        
        theta = -(float)wp.optDouble("theta");
        if (!Double.isNaN(theta))
            mask |= LeptonSequence.WP_ORIENTATION;
        else
            theta = 0;
        phi = (float)wp.optDouble("phi");
        if (!Double.isNaN(phi))
            mask |= LeptonSequence.WP_ORIENTATION;
        else
            phi = 0;
        psi = (float)wp.optDouble("psi");
        if (!Double.isNaN(psi))
            mask |= LeptonSequence.WP_ORIENTATION;
        else
            psi = 0;
        
        pivX = (float)wp.optDouble("pivX");
        if (!Double.isNaN(pivX))
            mask |= LeptonSequence.WP_PIVOT;
        else
            pivX = 0;
        pivY = (float)wp.optDouble("pivY");
        if (!Double.isNaN(pivY))
            mask |= LeptonSequence.WP_PIVOT;
        else
            pivY = 0;
        pivZ = (float)wp.optDouble("pivZ");
        if (!Double.isNaN(pivZ)) {
            pivZ = -pivZ;
            mask |= LeptonSequence.WP_PIVOT;
        }
        else
            pivZ = 0;
        
        alpha = (float)wp.optDouble("alpha");
        if (!Double.isNaN(alpha))
            mask |= LeptonSequence.WP_ALPHA;
        else
            alpha = 1;
        
        du = (float)wp.optDouble("du");
        if (!Double.isNaN(du))
            mask |= LeptonSequence.WP_UVOFFSET;
        else
            du = 0;
        dv = -(float)wp.optDouble("dv");
        if (!Double.isNaN(dv))
            mask |= LeptonSequence.WP_UVOFFSET;
        else
            dv = 0;
        // The first UV offset seen reloads the shader program; later ones find hasDUDV already
        // set.
        if ((mask & LeptonSequence.WP_UVOFFSET) != 0) {
            if(Lepton.MODEL.hasDUDV == 0) {
                Lepton.MODEL.hasDUDV = 1;
                Log.w(TAG, "dU/dV in waypoint, Reload shader");
                Shaders.loadProperProgram();
            }
        }
        
        mat = (String)wp.opt("mat");
        swap = (String)wp.opt("swap");
        // The swap flag needs both mat and swap; one of them alone is stored but not flagged.
        if (mat != null && swap != null)
            mask |= LeptonSequence.WP_SWAP_MAT;
        
        Log.d(TAG, "Waypoint " + wpID + " " + p + " xyz=" + x + " " + y + " " + z + " angles=" + theta + " " + phi + " " + psi + " du=" + du + " dv=" + dv + " mask=" + mask);
    }
}
