<?xml version='1.0' encoding='ISO-8859-1' ?>
<helpset version="2.0">
  <title>World Assembler Help</title>
  <maps>
    <homeID>top</homeID>
    <mapref location="muse/editor/assembler/help/Map.jhm"/>
  </maps>
  <view>
    <name>TOC</name>
    <label>Contents</label>
    <type>javax.help.TOCView</type>
    <data>muse/editor/assembler/help/TOC.xml</data>
  </view>
</helpset>
