package com.velvevo.src.search;

import static org.junit.jupiter.api.Assertions.*;

import com.velvevo.src.search.exp.LinkChildrenOutOfFolder;
import com.velvevo.src.search.exp.LinkParentsOutOfFolder;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SearchExpMgrTest {

  @Test
  void eachRegisteredIdReachesTheClassOfThatId() throws Exception {
    assertEquals(LinkChildrenOutOfFolder.class, SearchExpMgr.getExpByType("LinkChildrenOutOfFolder"));
    assertEquals(LinkParentsOutOfFolder.class, SearchExpMgr.getExpByType("LinkParentsOutOfFolder"));
    for (Map.Entry<String, Class<? extends ISearchExp>> vEntry : SearchExpMgr.sMap.entrySet()) {
      assertEquals(vEntry.getKey(), vEntry.getValue().getDeclaredConstructor().newInstance().getIdExp());
    }
  }
}
