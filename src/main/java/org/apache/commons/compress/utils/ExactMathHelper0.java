package org.apache.commons.compress.utils;

/**
 * Empty companion class of ExactMath.
 */
public class ExactMathHelper0 {
}
