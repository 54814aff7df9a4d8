package com.mathworks.fatalexit;

// Abstraction over resource string lookups, so that they can be replaced.

public interface ResourceBundleIntf {
    /**
     * FatalExitFrame implements this by looking the key up in its resource bundle.
     */
    public String getString(String key);
}
