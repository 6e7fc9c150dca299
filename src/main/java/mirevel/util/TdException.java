/*
 * Checked exception for platform failures that wraps the underlying cause.
 */
package mirevel.util;

/**
 * @title 平台交易异常
 */
public class TdException extends Exception
{
	private static final long serialVersionUID = 1L;

	public TdException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
