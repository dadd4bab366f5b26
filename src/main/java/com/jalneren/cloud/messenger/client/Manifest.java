package com.jalneren.cloud.messenger.client;

/**
 * Permission constants in the shape of the generated Manifest class.
 * 
 */
public final class Manifest {
	public static final class permission {
		/**
		 * Permission name in the form name.permission.C2D_MESSAGE, declared here the way a
		 * generated Manifest class would hold it.
		 */
		public static final String C2D_MESSAGE = "com.jalneren.missedcall.permission.C2D_MESSAGE";
	}
}
