package base;

/**
 * Reads the result string of the Alipay client, which has the form
 * resultStatus={9000};memo={...};result={...}.
 */
public class PayResultParser {

	private String rawResult;
	private String resultStatus;

	public PayResultParser(String rawResult) {
		this.rawResult = rawResult;
	}

	/**
	 * Picks the value between the braces of the resultStatus field, e.g. "9000".
	 */
	public void parseResult() {
		for (String field : rawResult.split(";")) {
			if (field.startsWith("resultStatus={") && field.endsWith("}")) {
				resultStatus = field.substring("resultStatus={".length(), field.length() - 1);
			}
		}
	}

	/**
	 * The status code, or null when the string held none.
	 */
	public String getResultStatus() {
		return resultStatus;
	}
}
