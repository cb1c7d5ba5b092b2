// Stand-in for the scan SDK's initialisation error 7, which can't be had here; the stand-in never throws it.
package kr.co.sdk.vguard2;

public class InitError7Exception extends Exception {
}
