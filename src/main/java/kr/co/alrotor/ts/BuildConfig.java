package kr.co.alrotor.ts;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
