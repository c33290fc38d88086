/*
 * Plain holder of user profile strings, each public and null until assigned.
 */
package com.kt.nfclibrary.data;

/**
 * <pre>
 * UserData
 * </pre>
 * */
public class UserData {
	public String name;
	public String password;
	public String nickName;
	public String age;
	public String email;
	public String area;
	public String sex;
}
