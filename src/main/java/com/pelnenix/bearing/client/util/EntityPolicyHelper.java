package com.pelnenix.bearing.client.util;

/**
 * Per-screen helper for the policies that govern what the user may do with the entities a list
 * shows. The schedule pages keep one; none of its policies is consulted by them.
 */
public class EntityPolicyHelper {
}
