/*
 * Adds nothing to NodeState.
 */
package com.obnonor.iProSecu2.NodeManager;

public class IPCamState extends NodeState {
}
