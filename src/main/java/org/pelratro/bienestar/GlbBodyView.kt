/*
 * Draws the crew member's local 3D model (a glTF 2.0 binary in the assets) with OpenGL ES 2.0.
 * Each mesh gets one solid colour: red when its zone is in the given set, green otherwise. The file
 * is read and parsed on a thread of its own, so the state reaches the caller whether or not a
 * surface ever appears; dragging a finger turns the figure about its vertical axis.
 */
package org.pelratro.bienestar

import android.content.Context
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.view.MotionEvent
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import org.json.JSONObject

/**
 * A GLSurfaceView whose marked zones are fixed at construction. init starts both the GL renderer
 * and the thread that loads the model. The loader publishes meshes and the touch handler updates
 * angle. The renderer reads both on the GL thread, so a frame drawn before loading finishes draws
 * nothing.
 */
class GlbBodyView(context: Context, private val zones: Set<String>) : GLSurfaceView(context) {
    /**
     * One primitive of a mesh: positions as x, y, z floats and triangle indices.
     */
    private class Mesh(val name: String, val positions: FloatBuffer, val indices: ShortBuffer)

    /**
     * Written once by the loader thread and read by the GL thread every frame. It stays empty if
     * loading fails.
     */
    @Volatile private var meshes: List<Mesh> = emptyList()
    /**
     * Degrees, added to by drags on the UI thread and read on the GL thread. It is never wrapped:
     * 400 rotates the same as 40.
     */
    @Volatile private var angle = 0f
    /**
     * x of the last touch event of any kind. Used only on the UI thread.
     */
    private var lastX = 0f
    /**
     * Defaults to a no-op. If no listener is set before the loader's post runs, the state message
     * is dropped.
     */
    private var onModelState: (String) -> Unit = {}

    /**
     * The client version must be set before setRenderer, and the render mode only after it, as
     * GLSurfaceView requires. In this mode frames are drawn only on requestRender or on surface
     * changes.
     */
    init {
        setEGLContextClientVersion(2)
        setRenderer(BodyRenderer())
        renderMode = RENDERMODE_WHEN_DIRTY
        // The loader works whether or not a surface is ever created, and any Exception becomes the
        // error text.
        Thread {
            val state = try {
                // Assigned before requestRender so that the requested frame sees the new meshes.
                meshes = context.assets.open(MODEL_FILE).use { parseGlb(it.readBytes()) }
                requestRender()
                "Modelo 3D cargado · ${meshes.size} mallas · arrastra la figura para girarla"
            } catch (e: Exception) {
                "No se pudo cargar el modelo 3D: ${e.message ?: e.javaClass.simpleName}"
            }
            // Runs the listener on the UI thread. The count in the message is one per primitive,
            // not per glTF mesh.
            post { onModelState(state) }
        }.start()
    }

    /**
     * Replaces any earlier listener, so only one is kept.
     */
    fun setOnModelState(listener: (String) -> Unit) {
        onModelState = listener
    }

    /**
     * Returns true for every event so that the view keeps receiving the drag. Each pixel of
     * horizontal movement turns the figure half a degree, so a 40 px drag to the right adds 20°.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Stops a scrolling parent from taking over the gesture once the finger is down.
            MotionEvent.ACTION_DOWN -> parent?.requestDisallowInterceptTouchEvent(true)
            MotionEvent.ACTION_MOVE -> {
                angle += (event.x - lastX) * 0.5f
                requestRender()
            }
        }
        // Updated on every event, including the down event, so the first move is measured from the
        // touch point.
        lastX = event.x
        return true
    }

    /**
     * Zones follow the keys that saveMissionScan stores; the muscle zone uses the skeleton as its
     * visual reference, and 'body' marks the whole figure.
     */
    internal fun isMarked(meshName: String): Boolean {
        // "body" marks every mesh, whatever its name.
        if ("body" in zones) return true
        // Lowercased so that mixed-case mesh names still match.
        val name = meshName.lowercase()
        // The first substring that matches decides, so a name containing both "heart" and "lung"
        // follows the heart zone only. Names map to zone keys that differ from them, such as
        // "lung" to "lungs" and "skeleton" to "bones" or "muscle".
        return when {
            name.contains("heart") -> "heart" in zones
            name.contains("lung") -> "lungs" in zones
            name.contains("brain") -> "brain" in zones
            name.contains("skeleton") -> "bones" in zones || "muscle" in zones
            else -> false
        }
    }

    /**
     * Runs on the GL thread, and its fields are used only there. The handles are zero until
     * onSurfaceCreated and are set again whenever a surface is created.
     */
    private inner class BodyRenderer : Renderer {
        private var program = 0
        private var matrixLocation = 0
        private var positionLocation = 0
        private var colourLocation = 0
        /**
         * Column-major 4×4 matrices, allocated once and reused on every frame.
         */
        private val projection = FloatArray(16)
        private val rotation = FloatArray(16)
        private val matrix = FloatArray(16)

        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            // Clears to transparent black, and the depth test keeps nearer meshes in front of
            // farther ones.
            GLES20.glClearColor(0f, 0f, 0f, 0f)
            GLES20.glEnable(GLES20.GL_DEPTH_TEST)
            program = GLES20.glCreateProgram()
            // Transforms positions only. Without normals or lighting, each mesh appears as one
            // flat colour.
            GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, "uniform mat4 m; attribute vec3 p; void main() { gl_Position = m * vec4(p, 1.0); }"))
            GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, "precision mediump float; uniform vec4 c; void main() { gl_FragColor = c; }"))
            GLES20.glLinkProgram(program)
            // Looked up once per surface, not on every frame of a drag.
            matrixLocation = GLES20.glGetUniformLocation(program, "m")
            positionLocation = GLES20.glGetAttribLocation(program, "p")
            colourLocation = GLES20.glGetUniformLocation(program, "c")
        }

        /**
         * Called with the surface size, and again whenever that size changes.
         */
        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            GLES20.glViewport(0, 0, width, height)
            // The model is about two units tall, centred on the origin.
            val aspect = width.toFloat() / height.coerceAtLeast(1)
            // For 1080×1920, aspect is 0.5625, so x spans ±0.675 and y spans ±1.2. The depth range
            // of ±10 keeps the model inside it at every angle.
            Matrix.orthoM(projection, 0, -1.2f * aspect, 1.2f * aspect, -1.2f, 1.2f, -10f, 10f)
        }

        override fun onDrawFrame(gl: GL10?) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)
            GLES20.glUseProgram(program)
            // Turns about the y axis, then the projection is applied: matrix = projection ×
            // rotation.
            Matrix.setRotateM(rotation, 0, angle, 0f, 1f, 0f)
            Matrix.multiplyMM(matrix, 0, projection, 0, rotation, 0)
            GLES20.glUniformMatrix4fv(matrixLocation, 1, false, matrix, 0)
            // Enabled once, because all meshes use the same attribute.
            GLES20.glEnableVertexAttribArray(positionLocation)
            for (mesh in meshes) {
                // isMarked is evaluated on every frame, using the zone set fixed at construction.
                if (isMarked(mesh.name)) GLES20.glUniform4f(colourLocation, 1f, 0.36f, 0.36f, 1f)
                else GLES20.glUniform4f(colourLocation, 0.37f, 0.88f, 0.63f, 1f)
                // position(0) rewinds the buffer, because parsing left it at the end and GL reads
                // from the buffer's current position. The stride of 12 is three 4-byte floats per
                // vertex.
                GLES20.glVertexAttribPointer(positionLocation, 3, GLES20.GL_FLOAT, false, 12, mesh.positions.position(0))
                // The capacity is the index count. Unsigned shorts let one primitive address up to
                // 65536 vertices.
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.indices.capacity(), GLES20.GL_UNSIGNED_SHORT, mesh.indices.position(0))
            }
        }

        private fun shader(type: Int, source: String): Int =
            GLES20.glCreateShader(type).also { GLES20.glShaderSource(it, source); GLES20.glCompileShader(it) }
    }

    companion object {
        /**
         * Name of the model file in the app's assets, opened by the loader thread.
         */
        private const val MODEL_FILE = "tripulante.glb"

        /**
         * Reads a glTF 2.0 binary: the 12-byte header, the JSON chunk and the BIN chunk, then each
         * mesh primitive's POSITION accessor (float VEC3) and its indices.
         */
        private fun parseGlb(bytes: ByteArray): List<Mesh> {
            // GLB fields are little-endian. Absolute get calls read at fixed offsets and leave the
            // buffer's position unused.
            val data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // 20 bytes covers the 12-byte header and the first chunk's 8-byte header. Offset 0
            // must hold the glTF binary magic value.
            require(bytes.size >= 20 && data.getInt(0) == 0x46546C67) { "no es un archivo glTF binario" }
            require(data.getInt(4) == 2) { "versión glTF ${data.getInt(4)} no admitida" }
            // The first chunk's length, at 12, is followed by its type, at 16.
            val jsonLength = data.getInt(12)
            require(data.getInt(16) == 0x4E4F534A) { "falta el bloque JSON" }
            val gltf = JSONObject(String(bytes, 20, jsonLength, Charsets.UTF_8))
            // The JSON data ends at 20 + jsonLength and the BIN chunk header adds 8, with its type
            // at binStart - 4. For jsonLength 1000, the BIN type sits at 1024 and its data starts
            // at 1028.
            val binStart = 20 + jsonLength + 8
            // Checks only that the BIN header fits. Reads beyond the array's end throw, and the
            // caller shows that as a load error.
            require(bytes.size >= binStart && data.getInt(binStart - 4) == 0x004E4942) { "falta el bloque binario" }
            val accessors = gltf.getJSONArray("accessors")
            val views = gltf.getJSONArray("bufferViews")
            // Byte offset and stride of an accessor's data inside the BIN chunk.
            fun locate(index: Int): Triple<JSONObject, Int, Int> {
                // Every bufferView offset is taken as counted from the start of the BIN chunk's
                // data.
                val accessor = accessors.getJSONObject(index)
                val view = views.getJSONObject(accessor.getInt("bufferView"))
                // optInt gives 0 for absent keys, so a missing offset means the start of the data
                // and a stride of 0 means tightly packed.
                return Triple(accessor, binStart + view.optInt("byteOffset") + accessor.optInt("byteOffset"), view.optInt("byteStride"))
            }
            val meshes = mutableListOf<Mesh>()
            val meshArray = gltf.getJSONArray("meshes")
            // One Mesh is produced for each primitive, in file order.
            for (m in 0 until meshArray.length()) {
                val mesh = meshArray.getJSONObject(m)
                val primitives = mesh.getJSONArray("primitives")
                for (p in 0 until primitives.length()) {
                    val primitive = primitives.getJSONObject(p)
                    val (posAccessor, posStart, posStride) = locate(primitive.getJSONObject("attributes").getInt("POSITION"))
                    // glTF componentType values are GL enums, so the value can be compared with
                    // GL_FLOAT directly.
                    require(posAccessor.getInt("componentType") == GLES20.GL_FLOAT) { "POSITION debe ser float" }
                    val count = posAccessor.getInt("count")
                    // Direct buffers in native order let GL read the data, at 12 bytes per vertex.
                    val positions = ByteBuffer.allocateDirect(count * 12).order(ByteOrder.nativeOrder()).asFloatBuffer()
                    for (v in 0 until count) {
                        // With an interleaved stride of 24, vertex 3 starts at posStart + 72. With
                        // no stride, vertices are 12 bytes apart.
                        val at = posStart + v * (if (posStride > 0) posStride else 12)
                        positions.put(data.getFloat(at)).put(data.getFloat(at + 4)).put(data.getFloat(at + 8))
                    }
                    // Without indices the vertices are drawn in order.
                    val indices: ShortBuffer
                    // Every index type is copied into shorts, so GL_UNSIGNED_SHORT can be used at
                    // draw time.
                    if (primitive.has("indices")) {
                        val (indexAccessor, indexStart, _) = locate(primitive.getInt("indices"))
                        val type = indexAccessor.getInt("componentType")
                        indices = ByteBuffer.allocateDirect(indexAccessor.getInt("count") * 2).order(ByteOrder.nativeOrder()).asShortBuffer()
                        for (i in 0 until indices.capacity()) {
                            indices.put(when (type) {
                                // The mask reads a byte as unsigned, so a stored -1 becomes 255.
                                GLES20.GL_UNSIGNED_BYTE -> (bytes[indexStart + i].toInt() and 0xFF).toShort()
                                // The bits are copied as they are, and GL reads them back as
                                // unsigned.
                                GLES20.GL_UNSIGNED_SHORT -> data.getShort(indexStart + i * 2)
                                else -> data.getInt(indexStart + i * 4).toShort()
                            })
                        }
                    } else {
                        // Indices 0 to count - 1 draw the vertices in their stored order. Past
                        // 32767 the shorts wrap, and GL still reads them as unsigned.
                        indices = ByteBuffer.allocateDirect(count * 2).order(ByteOrder.nativeOrder()).asShortBuffer()
                        for (i in 0 until count) indices.put(i.toShort())
                    }
                    // Every primitive of one mesh gets that mesh's name, and so the same colour.
                    // Unnamed meshes are called "mesh" followed by their index.
                    meshes += Mesh(mesh.optString("name", "mesh$m"), positions, indices)
                }
            }
            return meshes
        }
    }
}
