/*
 * Named container of an untyped item list, shown by its name.
 */
package com.selravia.model;

import java.util.ArrayList;

public class Group {
	public String name;
	public ArrayList items = new ArrayList();

	public String toString() {
		return name;
	}
}
