/*
 * Adapts record values to OrientDB's stream serializer interface so that they can be held as
 * bytes. SerializerAsValue reads and writes IValue objects through the struct reader and writer,
 * and SerializerAsPojo turns plain objects into values and back around that same format.
 */
package eu.velvevo.orient.utils;

import com.orientechnologies.orient.core.serialization.serializer.stream.OStreamSerializer;

import eu.velvevo.orient.recordstruct.IValue;
import eu.velvevo.orient.recordstruct.IValueOwnerAware;
import eu.velvevo.orient.recordstruct.impl.StructReader;
import eu.velvevo.orient.recordstruct.impl.StructWriter;
import eu.velvevo.orient.recordstruct.struct.StructProvider;

import java.io.IOException;

public abstract class SerializerValue {

  /**
   * Shared instance with no owner, so values it reads have no owner pushed on the reader.
   */
  public static final OStreamSerializer SERIALIZER_AS_POJO = new SerializerAsPojo(null);


  public static class SerializerAsValue implements OStreamSerializer {

    protected IValueOwnerAware fValueOwner;


    public SerializerAsValue(IValueOwnerAware pValueOwner) {
      fValueOwner = pValueOwner;
    }


    @Override
    public Object fromStream(byte[] pStream) throws IOException {
      StructReader vReader = new StructReader(pStream);
      // The owner is pushed before getAsValue builds the value; with a null owner, reading goes on
      // without one.
      if (fValueOwner != null) {
        vReader.pushOwner(fValueOwner);
      }
      return vReader.getAsValue();
    }


    @Override
    public String getName() {
      return "serializerAsValue";
    }


    @Override
    public byte[] toStream(Object pObject) throws IOException {
      StructWriter vWriter = new StructWriter();
      // Accepts only IValue instances; any other object fails this cast with a ClassCastException.
      IValue<?> vValue = (IValue<?>) pObject;
      vValue.writeValue(vWriter);
      return vWriter.toByteArray();
    }

  }


  public static class SerializerAsPojo extends SerializerAsValue {

    public SerializerAsPojo(IValueOwnerAware pValueOwner) {
      super(pValueOwner);
    }


    @Override
    public Object fromStream(byte[] pStream) throws IOException {
      // Reads a value as the parent does, then returns its plain object.
      return ((IValue<?>) super.fromStream(pStream)).getPojo();
    }


    @Override
    public String getName() {
      return "serializerAsPojo";
    }


    @Override
    public byte[] toStream(Object pObject) throws IOException {
      // Wraps the plain object in a new value, passing null as the second argument, then writes it
      // as the parent does.
      return super.toStream(StructProvider.newValue(pObject, null));
    }

  }
}
