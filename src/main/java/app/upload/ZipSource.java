/*
 * Turns a set of file or directory sources into a sequence of zip entries with open file streams
 * for ZipUploader. The work is split over two passes of collectEntries. The constructor expands
 * unlimited sources that validate has already resolved and counts their real sizes, while limited
 * sources only reserve their limit and one file. The first nextEntry call expands the rest, and
 * each call then hands out the next item and closes the previous stream.
 */
package app.upload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Stack;
import java.util.zip.ZipEntry;

class ZipSource implements ZipUploader.UploadSource
{

  private ZipSource.Source[] sources;
  private ArrayList entries = null;
  /**
   * Holds one count per limited source plus one per unlimited file; nextEntry stops when
   * entryIndex reaches it.
   */
  private int fileCount = 0;
  private int entryIndex = 0;
  private FileInputStream currentStream = null;
  /**
   * Stays true until the first nextEntry call runs the second collection pass.
   */
  private boolean pending;
  /**
   * Sums the real sizes of unlimited files and the size limits of limited sources.
   */
  private long totalSize;

  ZipSource(ZipSource.Source[] sources)
  {
    this.sources = sources;
    this.pending = true;
    this.totalSize = 0;
    this.entries = new ArrayList();
    this.fileCount = 0;
    this.entryIndex = 0;
    collectEntries(false);
  }

  private void closeStream()
  {
    if (this.currentStream != null)
    {
      try
      {
        this.currentStream.close();
      }
      catch (Exception e)
      {
      }
      this.currentStream = null;
    }
  }

  /**
   * The dummy argument picks the pass: sources whose ready flag equals it are expanded, and the
   * others only add their limit and one file to the totals if that limit is non-negative.
   */
  private void collectEntries(boolean dummy)
  {
    ZipSource.Source[] sources = this.sources;
    int n1 = sources.length;
    Stack files = new Stack();

    for (int i = 0; i < n1; ++i)
    {
      ZipSource.Source src = sources[i];
      if (src.file == null)
        continue;
      if (src.ready != dummy)
      {
        if ((src.sizeLimit >= 0))
        {
          totalSize += src.sizeLimit;
          fileCount += 1;
        }
        continue;
      }

      File[] children;
      // In the second pass a source is resolved here, and a source that fails to resolve is
      // skipped.
      if ((src.ready) && src.resolveBase(true).code != 0)
        continue;
      long limit = src.sizeLimit;
      long entrySize;
      if (limit < 0)
        limit = 0;

      if (src.file.isFile())
      {
        entrySize = src.file.length();
        if (src.sizeLimit < 0)
        {
          this.totalSize += entrySize;
          this.fileCount += 1;
          // Unlimited entries keep length 0 because their size has already gone into totalSize.
          entrySize = 0;
        }
        else
        {
          // For limited sources the entry length is capped at what remains of the limit, so a
          // limit of 100 and a 150-byte file give 100.
          limit -= entrySize;
          if (limit < 0)
          {
            entrySize += limit;
          }
        }
        this.entries.add(new Item(src.entryPrefix, src.file, src.prefixLength, entrySize));

      }
      else
      {
        if (!src.file.isDirectory())
          continue;
        files.push(src.file);
        // Walks the tree depth first with an explicit stack; directories for which listFiles
        // returns null are skipped, and subdirectories are followed only when recurse is set.
        while (!files.empty())
        {
          File dir = (File) files.pop();
          children = dir.listFiles(src.filter);
          if (children == null)
            continue;
          int childCount = children.length;
          for (int j = 0; j < childCount; ++j)
          {
            File child = children[j];
            if (child.isDirectory())
            {
              if (!src.recurse)
                continue;
              files.push(child);
            }
            else
            {
              entrySize = child.length();
              if (src.sizeLimit < 0)
              {
                this.totalSize += entrySize;
                this.fileCount += 1;
                entrySize = 0;
              }
              else
              {
                limit -= entrySize;
                if (limit < 0)
                {
                  entrySize += limit;
                  // Once the limit is used up it stays at 0, so later files from the same source
                  // get length 0.
                  limit = 0;
                }
              }
              this.entries.add(new Item(src.entryPrefix, child, src.prefixLength, entrySize));
            }
          }
        }
      }
    }
  }

  @Override
  public long getTotalBytes()
  {
    return this.totalSize;
  }

  @Override
  public ZipUploader.EntrySource nextEntry()
  {
    if (this.pending)
    {
      this.pending = false;
      collectEntries(true);
    }

    // Closing here means each returned stream is usable only until the next call.
    closeStream();

    if (this.entryIndex >= this.fileCount)
    {
      return null;
    }
    else
    {
      ZipSource.Item item = (ZipSource.Item) this.entries.get(this.entryIndex++);
      ZipEntry entry = null;

      try
      {
        // If the file cannot be opened, the error is printed and the EntrySource carries a null
        // entry and a null stream.
        this.currentStream = new FileInputStream(item.file);

        if (item.prefixLength == 0)
        {
          entry = new ZipEntry(item.file.getName());

        }
        else
        {
          // The name is the prefix plus the path below the base, so prefix Log/ and base
          // /sdcard/logs/ (length 13) turn /sdcard/logs/a/b.txt into Log/a/b.txt.
          entry = new ZipEntry(item.entryName + item.file.getPath().substring(item.prefixLength));

        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      return new ZipUploader.EntrySource(entry, currentStream, item.length);

    }
  }

  @Override
  public int size()
  {
    return this.fileCount;
  }

  /**
   * Describes one file or directory to add, with an optional filter, an archive folder prefix and
   * a byte limit, where a negative limit means no limit.
   */
  static class Source
  {
    private File file;
    private FilenameFilter filter;
    private String basePath;
    private String entryPrefix;
    private boolean recurse;
    private boolean baseResolved;
    /**
     * Cleared when resolveBase resolves the source and set when resolution is deferred; its value
     * decides which collectEntries pass expands the source.
     */
    private boolean ready;
    private long sizeLimit;
    private int prefixLength = 0;

    Source(File file, FilenameFilter filter, String entryPrefix, long sizeLimit)
    {
      this.file = file;
      this.filter = filter;
      this.basePath = null;
      this.baseResolved = false;
      this.entryPrefix = entryPrefix;
      this.sizeLimit = sizeLimit;
      this.ready = true;
    }

    /**
     * With validate false and a non-negative limit this only marks the source ready. Otherwise it
     * derives the base path (a directory's own path, or a file's parent), sets recurse on first
     * use, gives entryPrefix no leading slash and one trailing slash, and records prefixLength so
     * entries are named relative to the base.
     */
    private UploadStatus resolveBase(boolean validate)
    {
      if (this.file == null)
        return new UploadStatus(-105, "null path");
      if ((validate) || (this.sizeLimit < 0))
        this.ready = false;
      else
      {
        this.ready = true;
        return new UploadStatus(0);
      }
      if (this.basePath == null)
      {
        if (this.file.isDirectory())
        {
          this.basePath = this.file.getPath();
          if (!this.baseResolved)
          {
            this.recurse = true;
            this.baseResolved = true;
          }
        }
        else
        {
          this.basePath = this.file.getParent();
          if (!this.baseResolved)
          {
            this.recurse = false;
            this.baseResolved = true;
          }
        }
        // A file with no parent path gives -106.
        if (this.basePath == null)
          return new UploadStatus(-106, "'" + this.file.getAbsolutePath() + "' is too short");
      }
      if (this.entryPrefix == null)
      {
        File baseDir = new File(this.basePath);
        if (baseDir.isDirectory())
          this.entryPrefix = baseDir.getName();
        else
          this.entryPrefix = baseDir.getParentFile().getName();
      }
      if ((this.entryPrefix.length() != 0) && (!(this.entryPrefix.equals("/"))))
      {
        if (this.entryPrefix.charAt(0) == '/')
          this.entryPrefix = this.entryPrefix.substring(1);
        if (!(this.entryPrefix.endsWith("/")))
          this.entryPrefix += "/";
      }
      if (this.basePath == null)
      {
        this.prefixLength = 0;
        return new UploadStatus(0);
      }

      if (!(this.basePath.endsWith("/")))
        this.basePath += "/";

      // The appended slash lets a directory that is its own base pass this check.
      if ((this.file.getPath() + "/").startsWith(this.basePath))
      {
        this.prefixLength = this.basePath.length();
        // Clearing basePath makes a later call derive it again.
        this.basePath = null;
        return new UploadStatus(0);
      }

      return new UploadStatus(-105, "illegal file & base combination");
    }

    UploadStatus validate()
    {
      return resolveBase(false);
    }
  }

  /**
   * A file queued for the archive, with the prefix and base length used to name it and the byte
   * count passed to the uploader.
   */
  private static class Item
  {
    String entryName;
    File file;
    int prefixLength;
    long length;

    Item(String entryName, File file, int prefixLength, long length)
    {
      this.entryName = entryName;
      this.file = file;
      this.prefixLength = prefixLength;
      this.length = length;
    }
  }
}
