// Stands in for the Getui push SDK's runtime values (com.igexin.push.core.f): the fields its store tasks read.
package com.igexin.push.core;

public class f {
	public static String z, A, B, O, s;
	public static long r, H, L, P, Q, S, U, aC;
}
