/*
 * Holds one mutable heading string, which stays null after the no-argument constructor until
 * setHeading.
 */
package com.evvotix.merlinwarehouse;

public class NavDrawerHeading {
	private String Heading;
	
	public NavDrawerHeading(){
		
	}
		
	public NavDrawerHeading(String Heading){
		this.Heading = Heading;
	}
	
	public String getHeading(){
		return this.Heading;
	}
	
	public void setHeading(String Heading){
		this.Heading = Heading;
	}
}
