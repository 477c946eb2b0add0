package com.rendato.util.loader;

import java.io.File;
import java.io.FileInputStream;

class ClassFileClassLoader extends FileClassLoader
{
  protected ClassFileClassLoader(File newFile)
  {
    super(newFile);
  }
  
  protected byte[] loadClassData(String className) throws ClassNotFoundException
  {
    String classFileName = className.substring(className.lastIndexOf('.') + 1) + ".class";
    // Only a class whose simple name, with ".class" appended, equals this file's own name is
    // served; "Foo" and "a.b.Foo" need "Foo.class".
    if(!file.getName().equals(classFileName))
      throw new ClassNotFoundException(className);

    try {
      FileInputStream classStream = new FileInputStream(file);
      byte data[] = new byte[classStream.available()];
      classStream.read(data);
      classStream.close();
      return data;
    } catch(Exception except) {
      // Any read failure becomes ClassNotFoundException carrying the class name and original
      // exception text.
      throw new ClassNotFoundException(className + ": " + except);
    }
  }
}
