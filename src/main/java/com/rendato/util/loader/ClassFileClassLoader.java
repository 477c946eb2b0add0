package com.rendato.util.loader;

import java.io.File;
import java.io.FileInputStream;

import org.objectweb.asm.ClassReader;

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
    // served; "Foo" and "a.b.Foo" need "Foo.class". The class that the file defines must then be
    // the one asked for, so "Foo" and "a.b.Foo" are not both served from one "Foo.class".
    if(!file.getName().equals(classFileName))
      throw new ClassNotFoundException(className);

    try {
      FileInputStream classStream = new FileInputStream(file);
      byte data[] = new byte[classStream.available()];
      classStream.read(data);
      classStream.close();
      String definedName = getDefinedClassName(data);
      if(definedName != null && !definedName.equals(className.replace('.', '/')))
        throw new ClassNotFoundException(className);
      return data;
    } catch(Exception except) {
      // Any read failure, or a file of another class, becomes ClassNotFoundException carrying the
      // class name and original exception text.
      throw new ClassNotFoundException(className + ": " + except);
    }
  }

  /**
   * This method returns the name, with '/' separators, of the class that the class file data
   * defines, or null when the data is not a class file that can be read.
   */
  private static String getDefinedClassName(byte[] data) {
    try {
      return new ClassReader(data).getClassName();
    } catch(RuntimeException except) {
      return null;
    }
  }
}
