package com.lorsatec.jsw_visual_doorbell_dgm.nsd;

/**
 * Network service discovery helper; MainActivity only keeps a field of this type.
 */
public class NsdHelper {
}
