package clark.charConverter;

/**
 * Maps an encoding name, as an XML declaration gives it, to its CharManager index. Letter case,
 * '-', '_' and blanks are ignored, and "cp" stands for "windows" or "ibm". "UTF-8" gives
 * CharManager.DEFAULT; an unknown name gives -1.
 */
public class EncodingNames
{
	public int getCode(String name)
	{
		String key = normalize(name);
		for (int i = CharManager.DEFAULT; i <= CharManager.KOI8_C; i++)
		{
			String known = normalize(CharManager.getISOName(i));
			if (key.equals(known) || key.equals(known.replaceFirst("^(windows|ibm)0*", "cp")))
				return i;
		}
		return -1;
	}

	private static String normalize(String name)
	{
		return name.toLowerCase().replaceAll("[-_ ]", "");
	}
}
