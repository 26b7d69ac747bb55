/*
 * Caches parsed Summary lists in one shared map keyed by file path, parsing a file on its first
 * request and reusing that list afterwards. Save methods write a list through RuleFileUtil and
 * then drop its entry, so the next request parses the file again.
 */
package com.drametia.mole.zbfx.util;

import com.drametia.mole.zbfx.basic.model.Summary;
import com.drametia.mole.zbfx.basic.util.RuleFileUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SummaryManager
{

  private Map<String, List<Summary>> ruleMap = new HashMap<String, List<Summary>>();
  private static SummaryManager ruleManager;

  private SummaryManager()
  {
  }

  public static SummaryManager getInstance()
  {
    if (ruleManager == null)
    {
      ruleManager = new SummaryManager();
    }
    return ruleManager;
  }

  public List<Summary> getSumList(String filePath) throws Exception
  {
    if (ruleMap.containsKey(filePath))
    {
      return ruleMap.get(filePath);
    }
    else
    {
      // A null parse result is not cached, so a later call retries the parse.
      List<Summary> rules = RuleFileUtil.parse(filePath);
      if (rules != null)
      {
        ruleMap.put(filePath, rules);
        return rules;
      }
      throw new Exception("解析xml文件失败");
    }
  }

  public List<Summary> remove(String filePath)
  {
    return ruleMap.remove(filePath);
  }
  
  public void saveAll() throws Exception{
    Set<String> keys = ruleMap.keySet();
    Iterator<String> pathes = keys.iterator();
    while(pathes.hasNext()){
      String filePath = pathes.next();
      RuleFileUtil.printRule(ruleMap.get(filePath), filePath);
      // Removing through the iterator clears entries during the loop; if printRule throws, the
      // remaining entries stay cached.
      pathes.remove();
    }
  }

  public void save(String filePath) throws Exception
  {
    RuleFileUtil.printRule(ruleMap.get(filePath), filePath);
    ruleMap.remove(filePath);
  }

  public void saveAs(String filePath, String asPath) throws Exception
  {
    RuleFileUtil.printRule(ruleMap.get(filePath), asPath);
    // The entry stays under the original path, not asPath.
    ruleMap.remove(filePath);
  }

  public void saveAs(List<Summary> sumList, String asPath) throws Exception
  {
    RuleFileUtil.printRule(sumList, asPath);
    // drop the first cached entry holding an equal list
    Set<String> keys = ruleMap.keySet();
    Iterator<String> pathes = keys.iterator();
    while (pathes.hasNext())
    {
      List<Summary> summaries = this.ruleMap.get(pathes.next());
      // Matching uses List.equals, so another path's list with equal elements can be removed
      // instead.
      if (summaries.equals(sumList))
      {
        pathes.remove();
        break;
      }
    }

  }
}
