package org.apache.commons.compress.utils;

/**
 * Empty synthetic companion class of ExactMath.
 */
public class ExactMathHelper1 {
}
