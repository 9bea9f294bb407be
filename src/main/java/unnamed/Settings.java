package unnamed;

import java.util.Properties;

import javax.swing.JApplet;

/**
 *  This class is basically a wrapper for <code>Properties</code>. We lookup
 *  the parameter both in the <code>JApplet</code> and in the 
 *  <code>Properties</code> object.
 *
 */    
public final class Settings {
    /**
     *  applet configuration properties
     */
    public Properties properties;

    /** 
     *  the joint <code>JApplet</code>
     */
    public JApplet applet;

    /** 
     *  sets a new key / value pair to the <code>Properties</code> object
	 *
	 *  @param key	the property name attribute
	 *  @param	val the property value
     */
    public final void setValue(String key, Object val) {
	// properties must have been assigned first, as loadProperties does; setValue and lookup both
	// dereference it.
	properties.put(key, val);
    }

    /** 
     *  lookup a value for the given parameter. if the value can't be found
     *  in the <code>JApplet</code> object, check the <code>Properties</code>
     *  object too
     *
     *  @param  key the parameter whose value we're looking for
     */
    public final String lookup(String key) {
	String val = null;
	// An applet parameter takes precedence over the properties file. A NullPointerException from
	// getParameter is treated as not found.
	if (applet != null) {
	    try {
		val = applet.getParameter(key);
	    } catch (NullPointerException exc) {}
	}
	if (val == null) {
	    val = properties.getProperty(key);
	}
	return val;
    }
    
    /**
     *  checks the value of the given property, returns true if the value of 
     *  the given param is either "yes" or "1" 
     *
     *  @param  key the parameter whose value we're looking for
     */
    public final boolean isFlagSet(String key) {
	String val = lookup(key);
	if (val != null) {
	    val = val.trim();
	    // The match is case-sensitive after trimming: " yes " counts, "Yes" and "true" do not.
	    if ((val.equals("yes")) || (val.equals("1"))) {
		return true;
	    }
	}
	return false;
    }
}
