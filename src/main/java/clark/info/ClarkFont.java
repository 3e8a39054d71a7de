package clark.info;

/**
 * A font setting of the system: family name, style and size, as stored in the settings file.
 */
public class ClarkFont implements Cloneable
{
  public String name;
  public int style;
  public int size;

  public ClarkFont(String name, int style, int size)
  {
    this.name = name;
    this.style = style;
    this.size = size;
  }

  public Object clone()
  {
    return new ClarkFont(name, style, size);
  }

  public boolean equals(Object o)
  {
    if (!(o instanceof ClarkFont))
      return false;
    ClarkFont f = (ClarkFont) o;
    return f.style == style && f.size == size && (name == null ? f.name == null : name.equals(f.name));
  }

  public int hashCode()
  {
    return (name == null ? 0 : name.hashCode()) + 31 * style + 1009 * size;
  }
}
