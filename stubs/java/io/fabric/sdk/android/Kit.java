// Stand-in for Fabric (not served): the base type of a Fabric kit.
package io.fabric.sdk.android;

public abstract class Kit {
}
