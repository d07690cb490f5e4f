package bof;

/**
 * Unchecked exception of the framework. Its message is the text of its error code, followed by
 * the detail when one is set.
 */
public class BOFException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	private final Enum<?> code;

	private String detail;

	public BOFException(Enum<?> code)
	{
		this(code, null);
	}

	public BOFException(Enum<?> code, Throwable cause)
	{
		super(cause);
		this.code = code;
	}

	/**
	 * Sets the detail, such as the name that caused the error
	 * 
	 * @return this exception, so it can be thrown in the same statement
	 */
	public BOFException setDetail(String detail)
	{
		this.detail = detail;
		return this;
	}

	public String getMessage()
	{
		return detail == null ? code.toString() : code + ": " + detail;
	}
}
