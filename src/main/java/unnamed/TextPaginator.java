/*
 * Wraps text to a width and serves the wrapped lines one page at a time, with the page size set by
 * how many lines of the font fit in a height.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class TextPaginator
{
  private String[] lines;
  private int linesPerPage;
  public int pageCount;

  public TextPaginator(String text, int width, int height, int lineSpacing, Font font)
  {
    if (font == null)
      font = GameContext.font;
    this.lines = StringUtil.wrapText(text, width, font);
    // Spacing falls only between lines, hence the extra spacing added to height. Example: height
    // 100, spacing 2, font height 14 gives 102/16 = 6 lines.
    this.linesPerPage = ((height + lineSpacing) / (font.getHeight() + lineSpacing));
    if (this.linesPerPage <= 0) {
      this.pageCount = 0;
      this.lines = null;
      return;
    }
    // There is always at least one page, even for no lines. Example: 13 lines at 6 per page give
    // 12/6+1 = 3.
    this.pageCount = Math.max(1, (this.lines.length - 1) / this.linesPerPage + 1);
  }

  public final String[] getPage(int page) throws IllegalArgumentException
  {
    if ((page < 1) || (page > this.pageCount))
      throw new IllegalArgumentException();
    int first = (page - 1) * this.linesPerPage;
    // The last page may be short: page 3 of 13 lines starts at 12 and holds min(13, 18) - 12 = 1
    // line.
    String[] pageLines = new String[Math.min(this.lines.length, page * this.linesPerPage) - first];
    for (int j = 0; j < pageLines.length; j++)
      pageLines[j] = this.lines[(j + first)];
    return pageLines;
  }

  public final boolean equals(Object other)
  {
    if (!(other instanceof TextPaginator))
      return false;
    TextPaginator that = (TextPaginator)other;
    // Paginators are equal when their page layout and every wrapped line match.
    if ((this.linesPerPage != that.linesPerPage) || (this.pageCount != that.pageCount) || (this.lines != null && this.lines.length != that.lines.length))
      return false;
    for (int i = 0; this.lines != null && i < this.lines.length; i++)
      if (!this.lines[i].equals(that.lines[i]))
        return false;
    return true;
  }
}
