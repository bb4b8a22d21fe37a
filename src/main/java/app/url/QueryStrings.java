/*
 * Converts between URL query strings and maps, decoding or encoding every key and value with
 * UrlCodec.
 */
package app.url;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.codec.UrlCodec;

public abstract class QueryStrings{

   /**
    * Pairs are split on '&', then on '='. A piece without '=' maps to an empty string, and a
    * repeated key keeps its last value.
    */
   public static Map parse(String p){
      Map map = new HashMap();
      String[] split = p.split("&");
      for(String c : split){
         String[] pair = c.split("=");
         map.put(UrlCodec.decode(pair[0]),
                 pair.length>1 ? UrlCodec.decode(pair[1]) : "");
      }
      return map;
   }

   /**
    * Pairs are joined with '&' in the map's iteration order. Every key and value must be a String.
    */
   public static String build(Map map){
      StringBuilder sb = new StringBuilder();
      Set<Map.Entry> entrySet = map.entrySet();
      for(Map.Entry e : entrySet){
         if(sb.length()>0)
            sb.append("&");
         sb.append(UrlCodec.encode(((String)e.getKey())));
         sb.append("=");
         sb.append(UrlCodec.encode(((String)e.getValue())));
      }
      return sb.toString();
   }
}
