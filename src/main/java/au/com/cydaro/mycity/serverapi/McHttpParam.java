/*
 * Holds one name-value pair in the public fields var and value.
 */
package au.com.cydaro.mycity.serverapi;

public class McHttpParam {
	public McHttpParam(String name, String value) {
		this.var = name;
		this.value = value;
	}
	
	public String var;
	public String value;
}
